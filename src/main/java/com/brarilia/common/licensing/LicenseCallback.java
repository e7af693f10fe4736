/*
 * Receives the outcome of a license check, or an error code and message.
 */
package com.brarilia.common.licensing;

public interface LicenseCallback {

    void onResult(boolean hasLicense);

    void onError(int errorStatusCode, String errorMessage);
}
