/*
 * Cancels a notification whose id arrives as the "extra_id" int extra. Callers either broadcast
 * the dismiss intent at once or attach the one-shot PendingIntent to a notification so that
 * tapping it dismisses the notification.
 */
package com.brarilia.applockplus.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class DismissNotificationReceiver extends BroadcastReceiver {

    public static void dismissNotification(Context context, int id) {
        context.sendBroadcast(createDismissIntent(context, id));
    }

    /**
     * The intent names this receiver explicitly, so the broadcast reaches only onReceive below,
     * carrying just the id.
     */
    public static Intent createDismissIntent(Context context, int id) {
        Intent intent = new Intent(context, DismissNotificationReceiver.class);
        intent.putExtra("extra_id", id);
        return intent;
    }

    /**
     * One-shot, so the returned PendingIntent can be sent once. The notification id is the
     * request code, so each id keeps its own PendingIntent and extras.
     */
    public static PendingIntent createDismissPendingIntent(Context context, int id) {
        return PendingIntent.getBroadcast(context, id,
                createDismissIntent(context, id),
                PendingIntent.FLAG_ONE_SHOT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra("extra_id")) {
            int notificationId = intent.getIntExtra("extra_id", -1);
            // -1 is the fallback when the extra can't be read as an int, so it is never cancelled.
            // A notification whose real id is -1 can't be dismissed this way.
            if (notificationId != -1) {
                NotificationManagerCompat.from(context).cancel(notificationId);
            }
        }
    }

}
