/*
 * Answers licence questions by scanning the stored licences for a product id, a licence type and
 * an expiry. It maps store SKUs to licence product ids through a catalogue that is parsed once
 * from a preference and cached until reset. Feature checks accept either the feature's own product
 * or the bundle, and eval licences count for them, while isPaid accepts only a paid bundle. A
 * purchase stores a local licence at once, and update and syncLicensing start the store query and
 * the licensing service with the same SKU map.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.LicenseManager;
import com.brarilia.common.licensing.LicensingService;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Licence state of the app, read from the licences that common licensing stores
 * (CommonSettings.getLicenses). Product ids are those of the "availableForPurchase" catalogue:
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
        // Any feature other than geo lock or scheduled lock has no product of its own, so for it
        // only the bundle counts.
        String product = null;
        if (feature == Feature.GEO_LOCK) {
            product = GEOLOCK_PRODUCT;
        } else if (feature == Feature.SCHEDULED_LOCK) {
            product = SCHEDULE_LOCK_PRODUCT;
        }
        // For example, an expired geo lock eval together with a current paid bundle still returns
        // true through the second check.
        return (product != null && hasLicense(product, true)) || hasLicense(BUNDLE_PRODUCT, true);
    }

    private static boolean hasLicense(String productId, boolean evalCounts) {
        // Any one matching licence is enough, and the loop returns at the first one.
        for (License license : CommonSettings.getLicenses()) {
            boolean typeCounts = "paid".equals(license.getType())
                    || (evalCounts && "eval".equals(license.getType()));
            // same rule as the licensing response: a server date (day only) lasts to the end of
            // that day, and no expiration date means no expiry
            license.extendToEndOfDay();
            Date expiration = license.getExpiration();
            // An expiration equal to now still counts, because only a date strictly before now
            // fails.
            if (productId.equals(license.getProductId()) && typeCounts
                    && (expiration == null || !expiration.before(new Date()))) {
                return true;
            }
        }
        return false;
    }

    /** One product of the "availableForPurchase" catalogue: licence product id, store SKU, kind. */
    private static class Product {
        /**
         * Gson fills these fields by name from the stored JSON, so their names must match its
         * keys; a missing key leaves the field null.
         */
        String mya;
        String sku;
        String type;
    }

    /**
     * The parsed catalogue, cached until resetCatalog clears it. Both methods that touch it are
     * synchronized on the class.
     */
    private static List<Product> catalog;

    /**
     * The catalogue RemoteConfigHelper stored; none before the first remote configuration fetch.
     */
    private static synchronized List<Product> getCatalog() {
        if (catalog == null) {
            // Set to an empty list first, so a missing or unreadable preference still gives an
            // empty catalogue, which is kept until the next reset.
            catalog = new ArrayList<>();
            try {
                Product[] products = new Gson().fromJson(
                        SharedPrefs.getString(ApplockApp.getInstance(), "availableForPurchase"), Product[].class);
                if (products != null) {
                    // Arrays.asList gives a fixed-size list, so callers must not add to the
                    // catalogue.
                    catalog = Arrays.asList(products);
                }
            } catch (JsonSyntaxException e) {
                // an unreadable catalogue sells nothing
            }
        }
        return catalog;
    }

    public static synchronized void resetCatalog() {
        // The next getCatalog call parses the preference again, so call this after a new catalogue
        // has been stored.
        catalog = null;
    }

    /** SKU to licence product id. */
    public static HashMap<String, String> getSkuMap() {
        // Built fresh on every call. If two products share a SKU, the later one's product id is
        // kept.
        HashMap<String, String> map = new HashMap<>();
        for (Product product : getCatalog()) {
            map.put(product.sku, product.mya);
        }
        return map;
    }

    public static List<String> getSkuList() {
        // The order follows the HashMap and is not fixed.
        return new ArrayList<>(getSkuMap().keySet());
    }

    public static String getValueBySku(String sku) {
        // Null for a SKU that is not in the catalogue.
        return getSkuMap().get(sku);
    }

    private static String getSkuByType(String type) {
        for (Product product : getCatalog()) {
            // Calling equals on type means a product with a null type never matches. The first
            // product of the type wins, and the result is null when none has it.
            if (type.equals(product.type)) {
                return product.sku;
            }
        }
        return null;
    }

    public static String getGeolockSku() {
        return getSkuByType("geolock");
    }

    public static String getScheduleLockSku() {
        return getSkuByType("scheduleLock");
    }

    public static String getBundleSku() {
        return getSkuByType("bundle");
    }

    public static String getFeatureTitle(Context context, String sku) {
        // Any other SKU, including null and the bundle SKU, gets the app name followed by the pro
        // label.
        if (sku != null && sku.equals(getGeolockSku())) {
            return context.getString(Feature.GEO_LOCK.getTitleResId());
        } else if (sku != null && sku.equals(getScheduleLockSku())) {
            return context.getString(Feature.SCHEDULED_LOCK.getTitleResId());
        }
        return context.getString(R.string.app_name) + " " + context.getString(R.string.pro_label);
    }

    /**
     * Stores a licence for the SKU's product at once, for a purchase the store completed, until
     * the licence check brings the server's (a null expiration date gives 30 days).
     */
    public static void addLicense(String sku, String expirationDate) {
        // The SKU is turned into a licence product id through the catalogue, so the catalogue must
        // already contain it.
        LicenseManager.addOrReplaceLocalLicense(
                LicenseManager.createLocalLicense(getValueBySku(sku), false, expirationDate));
    }

    /**
     * The daily licence check with the catalogue's products; it runs only once a purchase
     * enabled it.
     */
    public static void syncLicensing() {
        LicensingService.start(ApplockApp.getInstance(), getSkuMap(), "aplp0");
    }

    /**
     * After a remote configuration fetch: the automatic store query (it runs once), and the
     * licence check again when the catalogue changed.
     */
    public static void update(boolean catalogChanged) {
        // The store query is scheduled on every call, and catalogChanged only decides whether
        // licensing runs again.
        QueryInventoryService.scheduleInventoryTask(ApplockApp.getInstance(), "iab.action.auto.request");
        if (catalogChanged) {
            syncLicensing();
        }
    }

    /** The developer payload of a purchase: the buying account, as JSON. */
    public static String encodePurchaseExtraInfo(String account) {
        return new Gson().toJson(new PurchaseExtraInfo(account));
    }

    /** Null when the payload is not one the app wrote. */
    public static PurchaseExtraInfo decodePurchaseExtraInfo(String payload) {
        try {
            PurchaseExtraInfo info = new Gson().fromJson(payload, PurchaseExtraInfo.class);
            // A payload that parses but carries no account is treated the same as an unreadable
            // one.
            return info != null && info.getBrariliaAccount() != null ? info : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
