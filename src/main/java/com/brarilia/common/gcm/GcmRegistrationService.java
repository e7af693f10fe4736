/*
 * Runs one GCM token request on the IntentService worker thread and reports the outcome to
 * GcmRegistrar. On success the token is stored, the registrar is told, and AccountApi sends the
 * registration id to the server. An IOException stores an empty token and passes its message to
 * handleRegistrationError, which may schedule another run of this service.
 */
package com.brarilia.common.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.brarilia.common.login.AccountApi;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationService extends IntentService {
    private static final String TAG = GcmRegistrationService.class.getName();

    public GcmRegistrationService() {
        super(GcmRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GcmRegistrar gcmRegistrar = GcmRegistrar.getInstance();

        String token = "";
        try {
            token = InstanceID.getInstance(GcmRegistrationService.this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

            // The token is stored before onRegistrationSuccess, so the saved token matches the
            // in-memory one when listeners are notified.
            gcmRegistrar.saveToken(token);
            gcmRegistrar.onRegistrationSuccess(getApplicationContext(), token);

            AccountApi.sendRegistrationIdToServer(this, null, null);

        } catch (IOException e) {
            gcmRegistrar.saveToken("");
            gcmRegistrar.handleRegistrationError(getApplicationContext(), e.getMessage());
        }
    }
}
