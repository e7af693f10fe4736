package com.brarilia.common.licensing;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.ErrorUtils;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.licensing.models.licenses.LicensesDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges a Volley request to a LicensingCallback. Each handled response or error results in one
 * callback call.
 */
class ResponseHandler implements Response.ErrorListener, Response.Listener {
    private LicensingCallback callback;

    @Override
    public void onResponse(Object response) {
        // The request must deliver a LicensesDocument; any other type throws ClassCastException.
        handleResponse((LicensesDocument) response);
    }

    public ResponseHandler(final LicensingCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("passed callback shouldn't be null");
        this.callback = callback;
    }

    public void handleResponse(final LicensesDocument response) {
        if (response != null) {
            List<License> licenses = response.getLicenses();
            callback.onLicensesReceived(filterLatest(licenses));
        } else
            callback.onLicensingError(-1, "response is null");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onLicensingError(ErrorUtils.getStatusCode(error), ErrorUtils.getErrorMessage(error));
    }

    /**
     * Returns the latest licenses from the given parameter.
     * <p/>
     * They are grouped by product id and filtered using the {@link com.brarilia.common.licensing.models.jsonapi.License#compareWith(com.brarilia.common.licensing.models.jsonapi.License)}
     *
     * @param licenses source list of {@link com.brarilia.common.licensing.models.jsonapi.License} objects to be filtered.
     */
    private List<License> filterLatest(List<License> licenses) {
        // At most one license per product id is kept. The result order follows HashMap iteration,
        // not the input order.
        HashMap<String, License> latestLicensesPerProduct = new HashMap<String, License>();

        for (License lic : licenses) {
            final String prodId = lic.getProductId();

            // Check if there is a bigger priority license in the mapping
            if (latestLicensesPerProduct.containsKey(prodId) &&
                    lic.compareWith(latestLicensesPerProduct.get(prodId)) <= 0)
                continue;

            // These run before the expiry check, so the check sees the adjusted expiration.
            lic.clearKey();
            //extend to end of the day
            lic.extendToEndOfDay();

            // An expired license is skipped without removing an earlier one kept for the same
            // product. On ties (compareWith <= 0) the first license seen stays.
            if (!isNotExpired(lic))
                continue;

            latestLicensesPerProduct.put(prodId, lic);
        }

        return new ArrayList<License>(latestLicensesPerProduct.values());
    }

    /**
     * Examines if the license has a valid expiration date
     */
    private boolean isNotExpired(License license) {
        final Date now = new Date();
        final Date endOfDay = (license.getExpiration() != null) ? new Date(license.getExpiration().getTime()) : null;

        // A null expiration means no expiry. An expiration equal to now still counts as valid.
        return endOfDay == null || endOfDay.compareTo(now) >= 0;
    }
}
