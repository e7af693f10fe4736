// A small working replacement of Google Cloud Messaging's GcmNetworkManager in this build: a scheduled
// task becomes an AlarmManager alarm that starts its GcmTaskService with the tag (a one-off task once,
// when its window opens; a periodic task every period); the service runs onRunTask.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    /**
     * Only the tag, service and timing are read; the task's other settings have no effect here.
     */
    public void schedule(Task task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.getServiceName())
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (task instanceof PeriodicTask) {
            long period = ((PeriodicTask) task).getPeriod() * 1000;
            intent.putExtra(GcmTaskService.EXTRA_PERIOD, period);
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period,
                    period, operation(intent, task.getTag()));
        } else {
            // The alarm fires at the window start and the window end is unused: a (30, 60) window
            // runs 30 s from now.
            long start = ((OneoffTask) task).getWindowStart() * 1000;
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + start,
                    operation(intent, task.getTag()));
        }
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).setClass(context, service);
        PendingIntent operation = operation(intent, tag);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        operation.cancel();
    }

    /** One alarm per tag and service: scheduling a tag again replaces its alarm. */
    private PendingIntent operation(Intent intent, String tag) {
        // Tags with equal hashCode for one service share an alarm, so one replaces the other.
        return PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
