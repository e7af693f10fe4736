/*
 * Wraps a list of licenses given to the constructor and returns that same list reference from
 * getLicenses.
 */
package com.brarilia.common.events;

import java.util.List;

import com.brarilia.common.licensing.models.jsonapi.License;

public class LicenseList {
    List<License> licenses;

    public LicenseList(List<License> licenses) {
        this.licenses = licenses;
    }

    public List<License> getLicenses() {
        return licenses;
    }
}
