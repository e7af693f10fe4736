/*
 * Feeds LicensingHelper licences parsed with Gson from JSON API text, as the licence server sends
 * them, and stores them through CommonSettings.setLicenses. isPaid and checkFeature are checked
 * after each set. Each setLicenses call replaces the whole list, so every step sees only the
 * licences it names.
 */
package com.brarilia.applockplus.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicensingHelperTest {

    /** A licence as the licence server sends it (JSON API). */
    private static License license(String product, String type, String expiration) {
        // The product value goes to relationships.app.data.id, the licence kind ("eval" or "paid")
        // to attributes.type, and an ISO-8601 UTC time to attributes.expiration_date.
        return new Gson().fromJson(String.format("{\"type\": \"licenses\", \"id\": \"1\", "
                + "\"relationships\": {\"app\": {\"data\": {\"type\": \"apps\", \"id\": \"%s\"}}}, "
                + "\"attributes\": {\"type\": \"%s\", \"expiration_date\": \"%s\"}}", product, type, expiration),
                License.class);
    }

    @Test
    public void onlyUnexpiredLicencesCount() {
        // With no licences stored yet, nothing is paid and no feature is unlocked.
        assertFalse(LicensingHelper.isPaid());
        assertFalse(LicensingHelper.checkFeature(Feature.GEO_LOCK));

        // a bundle trial unlocks the features but is not paid; an expired geo lock licence counts for nothing
        CommonSettings.setLicenses(Arrays.asList(license("albl0", "eval", "2099-01-01T00:00:00Z"),
                license("algl0", "paid", "2001-01-01T00:00:00Z")));
        assertFalse(LicensingHelper.isPaid());
        // SCHEDULED_LOCK is unlocked here only by the unexpired bundle ("albl0") evaluation
        // licence, since the only other licence has expired.
        assertTrue(LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK));

        CommonSettings.setLicenses(Arrays.asList(license("algl0", "paid", "2001-01-01T00:00:00Z")));
        // An expired paid licence on its own unlocks nothing.
        assertFalse(LicensingHelper.checkFeature(Feature.GEO_LOCK));

        CommonSettings.setLicenses(Arrays.asList(license("albl0", "paid", "2099-01-01T00:00:00Z")));
        // An unexpired paid bundle licence is what makes isPaid true.
        assertTrue(LicensingHelper.isPaid());
    }
}
