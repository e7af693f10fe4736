/*
 * Starts the locker service without a self-unlock, then syncs licensing. launch does nothing when
 * locking is disabled or the service is already marked started.
 */
package com.brarilia.applockplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.applockplus.utils.LicensingHelper;

public class ALBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ALAppLockerService.launch(context, false);

        LicensingHelper.syncLicensing();
    }
}
