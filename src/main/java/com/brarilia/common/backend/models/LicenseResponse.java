/*
 * Adds the licence type, read from "licenseType", to StatusResponse; a missing field leaves the
 * boxed Integer null, and the getter then reports 0.
 */
package com.brarilia.common.backend.models;

import com.brarilia.common.backend.certs.StatusResponse;
import com.google.gson.annotations.SerializedName;

/**
 * The licence server's answer for one app id: a status and the licence type (0 when there is no
 * licence).
 */
public class LicenseResponse extends StatusResponse {
    @SerializedName("licenseType")
    private Integer licenseType;

    public int getLicenseType() {
        return licenseType == null ? 0 : licenseType;
    }
}
