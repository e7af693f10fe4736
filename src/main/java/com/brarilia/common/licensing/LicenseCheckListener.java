/*
 * Callback pair for LicenseChecker, and exactly one of them runs per check. onLicenseCheckFailed
 * takes the code before the tag, the reverse of onLicenseChecked.
 */
package com.brarilia.common.licensing;

import com.brarilia.common.backend.models.LicenseResponse;

/**
 * Receives the licence server's answer for one app id (the tag).
 */
public interface LicenseCheckListener {
    void onLicenseChecked(String tag, LicenseResponse response);

    void onLicenseCheckFailed(int errorCode, String tag);
}
