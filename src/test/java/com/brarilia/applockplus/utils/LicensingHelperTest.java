package com.brarilia.applockplus.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.LicenseManager;
import com.brarilia.common.storage.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LicensingHelperTest {

    @Test
    public void onlyUnexpiredLicencesCount() {
        assertFalse(LicensingHelper.isPaid());
        assertFalse(LicensingHelper.checkFeature(Feature.GEO_LOCK));

        // a trial of the bundle unlocks the features but is not paid; an expired geo lock counts for nothing
        Settings2.setLicenses(Arrays.asList(
                LicenseManager.createLocalLicense("albl0", true, null),
                LicenseManager.createLocalLicense("algl0", false, "2001-01-01")));
        assertFalse(LicensingHelper.isPaid());
        assertTrue(LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK));

        Settings2.setLicenses(Arrays.asList(LicenseManager.createLocalLicense("algl0", false, "2001-01-01")));
        assertFalse(LicensingHelper.checkFeature(Feature.GEO_LOCK));

        Settings2.setLicenses(Arrays.asList(LicenseManager.createLocalLicense("albl0", false, null)));
        assertTrue(LicensingHelper.isPaid());
    }
}
