/*
 * Builds the licence URL from BackendConfig.licenseUrl, a fixed "licenses" segment and the app id.
 * The tracking id built for that app id is sent as access token. The request goes onto the shared
 * queue. Its success and error callbacks both forward to the listener with the app id as tag.
 */
package com.brarilia.common.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.ErrorUtils;
import com.brarilia.common.backend.certs.ObjectRequest;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.backend.models.LicenseResponse;
import com.brarilia.common.preferences.TrackingIds;

/**
 * Asks the licence server for this user's licence of one app id.
 */
public class LicenseChecker {

    public static void checkLicense(Context context, final String appId, final LicenseCheckListener listener) {
        // With base B, app id x and tracking id T, this yields B/licenses/x/?access_token=T; no
        // part is URL-encoded here.
        String url = String.format("%s/%s/%s/?access_token=%s", BackendConfig.licenseUrl, "licenses", appId,
                TrackingIds.buildTrackingId(context, appId));
        ObjectRequest<LicenseResponse> request = new ObjectRequest<LicenseResponse>(url, LicenseResponse.class,
                new Response.Listener<LicenseResponse>() {
                    @Override
                    public void onResponse(LicenseResponse response) {
                        listener.onLicenseChecked(appId, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the status code ErrorUtils extracts is passed on, not the
                        // VolleyError itself.
                        listener.onLicenseCheckFailed(ErrorUtils.getStatusCode(error), appId);
                    }
                });
        // Returns at once; the listener is called later through Volley's delivery.
        SingletonRequestQueue.getInstance(context).add(request);
    }
}
