/*
 * Fetches a GCM token on the IntentService worker thread. Once the device has a server device id,
 * it sends the token to the backend and stores it locally. "is_gcm_registered" is cleared at the
 * start and set true only when the backend reply reports success, which ConnectionChangedReceiver
 * checks before retrying.
 */
package com.brarilia.applockplus.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.web.WebRequests;
import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService implements Response.ErrorListener,
        Response.Listener<StatusResponse> {

    private static final String TAG = GcmRegistrationIntentService.class.getSimpleName();

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            SharedPrefs.putBoolean(this, "is_gcm_registered", false);

            InstanceID instanceID = InstanceID.getInstance(this);

            // getToken does blocking network I/O, which is allowed on this worker thread. An
            // IOException leaves the flag false.
            String token = instanceID.getToken(getString(R.string.gcm_sender), "GCM", null);

            // send the token only once the device is registered with the server
            if (!TextUtils.isEmpty(CommonSettings.getRegisteredServerDeviceId())) {
                // This service acts as both the success and the error listener. An error response
                // changes nothing, so the flag stays false.
                WebRequests.updateRegKey(this, token,
                        this,
                        this);
                // Stored as soon as the request is made, regardless of the backend's reply.
                CommonSettings.setGcmId(token);
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void onResponse(StatusResponse response) {
        handleRegistrationResponse(response);
    }

    public void handleRegistrationResponse(StatusResponse response) {
        if (response.isSuccess()) {
            SharedPrefs.putBoolean(this, "is_gcm_registered", true);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
