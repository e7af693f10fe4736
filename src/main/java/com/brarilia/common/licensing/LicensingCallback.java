/*
 * Reports the outcome of a license request: the received licenses, or an error code and message.
 */
package com.brarilia.common.licensing;

import com.brarilia.common.licensing.models.jsonapi.License;

import java.util.List;

public interface LicensingCallback {
    void onLicensesReceived(List<License> licenses);

    void onLicensingError(int errorCode, String message);
}
