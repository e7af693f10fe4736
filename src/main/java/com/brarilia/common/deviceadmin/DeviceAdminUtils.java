/*
 * Helpers for the device-admin component: one deactivates the receiver as an active admin and
 * reports success, and the other announces a state change to receivers in this process.
 */
package com.brarilia.common.deviceadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceAdminUtils
{
    private static final String logTag = DeviceAdminUtils.class.getSimpleName();

    public static boolean removeAdmin(final Context ctx)
    {
        final DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try
        {
            // Any exception from the service lookup or the removal is swallowed and reported as
            // false.
            dpm.removeActiveAdmin(new ComponentName(ctx, DeviceAdminCustomReceiver.class));
            return true;
        }
        catch (Exception e)
        {
            // removal failed, report it as not removed
        }
        return false;
    }

    public static void broadcastState(final Context context, final boolean enabled)
    {
        Intent intent = new Intent("com.brarilia.common.deviceadmin.STATUS_CHANGED");
        intent.putExtra("extra_device_admin_state", enabled);
        // Only receivers registered with LocalBroadcastManager in this process, filtering on this
        // action, receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
