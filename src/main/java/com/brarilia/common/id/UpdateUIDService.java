/*
 * Registers a hashed hardware id with the server's record for this device. scheduleUpdate queues a
 * one-off GCM network task; when it runs, performUpdate sends a PUT whose access token is built
 * from the current id, stores any server device id returned, clears the old ids and posts a
 * UidUpdatedEvent. DeviceIdentity.getDeviceId schedules this when it finds an old id, and once
 * clearIds has run, its next lookup falls back to the hardware id.
 */
package com.brarilia.common.id;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.certs.JsonRequest;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.events.UidUpdatedEvent;
import com.brarilia.common.id.request.DeviceIdResponse;
import com.brarilia.common.id.request.RegisterDeviceRequest;
import com.brarilia.common.preferences.Digests;
import com.brarilia.common.preferences.TrackingIds;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UpdateUIDService extends GcmTaskService {
    private static final String TAG = UpdateUIDService.class.getSimpleName();

    public static void scheduleUpdate(Context context) {
        // Without Play services, or with no registered server device id ("0" counts as none),
        // nothing is scheduled.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            return;

        String id = CommonSettings.getRegisteredServerDeviceId();
        if (TextUtils.isEmpty(id) || "0".equals(id)) {
            return;
        }

        // The fixed tag with setUpdateCurrent(true) makes repeat calls replace the pending task
        // rather than add a second one, and setPersisted keeps it across reboots.
        OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(UpdateUIDService.class)
                .setRequiredNetwork(0)
                .setExecutionWindow(1L, 30L)
                .setPersisted(true)
                .setTag(TAG)
                .setUpdateCurrent(true)
                .build();

        GcmNetworkManager.getInstance(context).schedule(oneoffTask);
    }

    @Override
    public int onRunTask(TaskParams params) {
        return performUpdate(getApplicationContext());
    }

    private static int performUpdate(Context context) {
        // settings database not available yet, try again later
        if (!CommonSettings.isDatabaseOpen()) {
            // RESCHEDULE has GcmNetworkManager run the task again later.
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        String serverDeviceId = CommonSettings.getRegisteredServerDeviceId();
        // This may still be an old id, since clearIds runs only after a successful request, and
        // the access token is built from it.
        String uid = DeviceIdentity.getDeviceId(context);
        if (TextUtils.isEmpty(serverDeviceId) || TextUtils.isEmpty(uid) || "0".equals(serverDeviceId)) {
            return GcmNetworkManager.RESULT_FAILURE;
        }
        String accessToken = TrackingIds.formatTrackingId(AppPrefs.getAppId(context), uid, serverDeviceId);
        String url = String.format("%sdevices/%s?access_token=%s",
                BackendConfig.ssldUrl.replace("/android", ""),
                serverDeviceId,
                accessToken);

        RegisterDeviceRequest payload = new RegisterDeviceRequest(Digests.sha1Hash(DeviceIdentity.loadHardwareId(context)));
        RequestFuture<DeviceIdResponse> future = RequestFuture.newFuture();
        JsonRequest<DeviceIdResponse> request = new JsonRequest<>(Request.Method.PUT, url, payload, DeviceIdResponse.class, future, future);
        SingletonRequestQueue.getInstance(context).add(request);
        try {
            // Blocks this task thread for up to 4 seconds; Volley errors arrive as
            // ExecutionException.
            DeviceIdResponse response = future.get(4000L, TimeUnit.MILLISECONDS);

            if (response != null) {
                String receivedServerDeviceId = response.getId();
                if (!TextUtils.isEmpty(receivedServerDeviceId)) {
                    // An empty id in the response keeps the stored server device id.
                    CommonSettings.setRegisteredServerDeviceId(receivedServerDeviceId);
                }
            }
            DeviceIdentity.clearIds(context);
            de.greenrobot.event.EventBus.getDefault().post(new UidUpdatedEvent());
            return GcmNetworkManager.RESULT_SUCCESS;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Transient failures are retried; any other exception, such as getId failing on a body
            // without data.id, ends the task as failed.
            return GcmNetworkManager.RESULT_RESCHEDULE;
        } catch (Exception e) {
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }
}
