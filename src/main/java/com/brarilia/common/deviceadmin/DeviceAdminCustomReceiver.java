/*
 * Responds to this device-admin component being enabled or disabled by recording the new state in
 * the app preferences and announcing it through an in-process broadcast.
 */
package com.brarilia.common.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.common.AppPrefs;

public class DeviceAdminCustomReceiver extends DeviceAdminReceiver
{
    @Override
    public void onEnabled(Context context, Intent intent)
    {
        super.onEnabled(context, intent);
        notifyStateChanged(context, true);
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        super.onDisabled(context, intent);
        notifyStateChanged(context, false);
    }

    /**
     * Issues the preference write before the broadcast.
     */
    private void notifyStateChanged(final Context context, final boolean enabled)
    {
        AppPrefs.setDeviceAdmin(context, enabled);
        DeviceAdminUtils.broadcastState(context, enabled);
    }
}
