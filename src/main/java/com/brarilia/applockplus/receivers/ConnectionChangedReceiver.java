/*
 * On each connectivity broadcast, retries up to three deferred jobs whose flags live in
 * preferences: a pending app-list sync, a GCM registration not yet confirmed, and a pending logout
 * while managed. The checks are independent, so one broadcast can start several services.
 */
package com.brarilia.applockplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.GcmRegistrationIntentService;
import com.brarilia.applockplus.services.SyncAppListService;
import com.brarilia.applockplus.services.UpdateManageStatusService;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.brarilia.common.preferences.SharedPrefs;

public class ConnectionChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SharedPrefs.getBooleanWithDefault(context, "sync_pending", false)) {
            SyncAppListService.start(context);
        }

        // GcmRegistrationIntentService clears this flag before asking for a token and sets it only
        // on a successful backend reply. A failed attempt is therefore retried on a later
        // connectivity broadcast once the network is up and setup is done.
        if (!SharedPrefs.getBooleanWithDefault(context, "is_gcm_registered", false)
                && ConnectivityUtils.isNetworkConnected(context)
                && AppPrefs.isSetupComplete(context)) {
            context.startService(new Intent(context, GcmRegistrationIntentService.class));
        }

        if (AppPrefs.isLogoutPending(context) && ManagedState.isManagedState()) {
            UpdateManageStatusService.startUnmanage(context);
        }
    }
}
