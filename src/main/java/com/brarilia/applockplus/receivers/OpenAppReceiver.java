/*
 * Opens the splash screen, either from this receiver's broadcast or directly through openApp.
 * FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an activity.
 */
package com.brarilia.applockplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.applockplus.activities.SplashActivity;

public class OpenAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        openApp(context);
    }

    public static void openApp(Context context) {
        Intent i = new Intent(context, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
