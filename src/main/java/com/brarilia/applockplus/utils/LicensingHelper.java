package com.brarilia.applockplus.utils;

import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.storage.Settings2;

import java.util.Date;

/**
 * Licence state of the app, read from the licences that common licensing stores
 * (Settings2.getLicenses). Product ids are those of the "availableForPurchase" catalogue:
 * algl0 geo lock, alsl0 scheduled lock, albl0 the bundle (both features and no ads).
 * With no stored licence nothing is licensed.
 */
public class LicensingHelper {

    private static final String GEOLOCK_PRODUCT = "algl0";
    private static final String SCHEDULE_LOCK_PRODUCT = "alsl0";
    private static final String BUNDLE_PRODUCT = "albl0";

    /**
     * True when a paid, unexpired licence of the bundle is stored.
     */
    public static boolean isPaid() {
        return hasLicense(BUNDLE_PRODUCT, false);
    }

    /**
     * True when a paid or trial (eval) licence of the feature's product or of the bundle is
     * stored and not expired.
     */
    public static boolean checkFeature(Feature feature) {
        String product = null;
        if (feature == Feature.GEO_LOCK) {
            product = GEOLOCK_PRODUCT;
        } else if (feature == Feature.SCHEDULED_LOCK) {
            product = SCHEDULE_LOCK_PRODUCT;
        }
        return (product != null && hasLicense(product, true)) || hasLicense(BUNDLE_PRODUCT, true);
    }

    private static boolean hasLicense(String productId, boolean evalCounts) {
        for (License license : Settings2.getLicenses()) {
            boolean typeCounts = "paid".equals(license.getType())
                    || (evalCounts && "eval".equals(license.getType()));
            // same rule as the licensing response: no expiration date means no expiry
            Date expiration = license.getExpiration();
            if (productId.equals(license.getProductId()) && typeCounts
                    && (expiration == null || !expiration.before(new Date()))) {
                return true;
            }
        }
        return false;
    }
}
