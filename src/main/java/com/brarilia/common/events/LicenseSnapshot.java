/*
 * Groups active and pending licenses with a token and a timestamp in public fields set by the
 * constructor. The lists are stored as given, so later changes to them show through.
 */
package com.brarilia.common.events;

import java.util.List;

import com.brarilia.common.licensing.models.jsonapi.License;

public class LicenseSnapshot {
    public List<License> activeLicenses;
    public List<License> pendingLicenses;
    public String token;
    public long timestamp;

    public LicenseSnapshot(List<License> activeLicenses, List<License> pendingLicenses, String token, long timestamp) {
        this.activeLicenses = activeLicenses;
        this.pendingLicenses = pendingLicenses;
        this.token = token;
        this.timestamp = timestamp;
    }
}
