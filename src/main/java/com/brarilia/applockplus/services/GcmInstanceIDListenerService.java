package com.brarilia.applockplus.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A refreshed token reruns registration, which clears is_gcm_registered until the server accepts
 * the new token.
 */
public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        startService(new Intent(this, GcmRegistrationIntentService.class));
    }
}
