/*
 * Acts as the Volley success and error listener for the wallet subscription request and translates
 * its result for a LicenseCallback. On an enabled subscription it first saves the app id in
 * AppPrefs, then reports the result.
 */
package com.brarilia.common.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.ErrorUtils;
import com.brarilia.common.licensing.models.backend.SubscriptionResponse;

/**
 * Used as an intermediate - to save the app id before passing the data to the client callback
 */
class LicenseResponseHandler implements Response.ErrorListener, Response.Listener {

    Context context;
    String appId;
    LicenseCallback callback;

    @Override
    public void onResponse(Object o) {
        // The listener is raw, so the response is cast; a response of another type would throw
        // ClassCastException.
        handleWalletResponse((SubscriptionResponse) o);
    }


    public LicenseResponseHandler(Context context, String appId, LicenseCallback callback) {
        if(callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }

        this.context = context;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley failures are mapped to a status code and message through ErrorUtils.
        callback.onError(ErrorUtils.getStatusCode(error), ErrorUtils.getErrorMessage(error));
    }

    public void handleWalletResponse(SubscriptionResponse responseObj) {
        // Both the success flag and a non-null subscription are needed; otherwise the error branch
        // runs.
        if(responseObj.isSuccess() && responseObj.getSubscription() != null) {
            boolean hasLicense = responseObj.getSubscription().isEnabled();

            if(hasLicense) {
                // Saved before the callback runs, so the callback already sees the stored app id.
                AppPrefs.setAppId(context, appId);
            }

            callback.onResult(hasLicense);

        } else {
            // A status code of 402 with status "denied" gives "[402] denied".
            callback.onError(responseObj.getStatusCode(), String.format("[%d] %s", responseObj.getStatusCode(), responseObj.getStatus()));
        }



    }
}
