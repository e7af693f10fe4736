/*
 * Checks the purchase catalogue and the purchase payload in LicensingHelper. Once
 * fetchRemoteConfig has run and the main looper has been idled, the SKU getters return the default
 * catalogue: three SKUs, with the bundle mapped to the product value "albl0". The payload that
 * encodePurchaseExtraInfo builds for an account decodes back to it, and text that is not a
 * payload, or an empty JSON object, decodes to null.
 */
package com.brarilia.applockplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarilia.applockplus.utils.tracking.RemoteConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicensingCatalogueTest {

    @Test
    public void theCatalogueComesFromTheRemoteConfigurationDefaults() {
        new RemoteConfigHelper().fetchRemoteConfig();
        // Runs whatever the fetch posted to the main looper before the getters are read.
        ShadowLooper.idleMainLooper();

        assertEquals("geo_lock", LicensingHelper.getGeolockSku());
        assertEquals("scheduled_lock", LicensingHelper.getScheduleLockSku());
        assertEquals("applockplus_bundle", LicensingHelper.getBundleSku());
        assertEquals("albl0", LicensingHelper.getValueBySku("applockplus_bundle"));
        assertEquals(3, LicensingHelper.getSkuList().size());
    }

    @Test
    public void thePurchasePayloadCarriesTheBuyingAccount() {
        String payload = LicensingHelper.encodePurchaseExtraInfo("ann@example.com");
        assertEquals("ann@example.com", LicensingHelper.decodePurchaseExtraInfo(payload).getBrariliaAccount());
        assertNull(LicensingHelper.decodePurchaseExtraInfo("not a payload"));
        // Well-formed JSON without the account field still gives null, not an empty result.
        assertNull(LicensingHelper.decodePurchaseExtraInfo("{}"));
    }
}
