// A small working replacement of Google Cloud Messaging's GcmTaskService in this build: started by the
// alarm that GcmNetworkManager set, it runs onRunTask with the task's tag on a worker thread; a one-off
// task that asks for RESULT_RESCHEDULE is scheduled again 30 s later.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_PERIOD = "period";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String tag = intent.getStringExtra(EXTRA_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the tag reaches onRunTask here.
                int result = onRunTask(new TaskParams(tag));
                if (result == GcmNetworkManager.RESULT_RESCHEDULE && !intent.hasExtra(EXTRA_PERIOD)) {
                    // A fixed 30 s delay every time, where Google's scheduler backs off longer
                    // after each retry.
                    GcmNetworkManager.getInstance(GcmTaskService.this).schedule(new OneoffTask.Builder()
                            .setService(GcmTaskService.this.getClass()).setTag(tag)
                            .setExecutionWindow(30L, 60L).build());
                }
                stopSelf(startId);
            }
        }, "GcmTaskService " + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
