/*
 * Fetches Firebase Remote Config and copies two values into shared preferences: the event black
 * list read by EventBlackList and the purchasable item catalog. The constructor must run first,
 * because it turns off developer mode and registers the default catalog. fetchRemoteConfig works
 * asynchronously. Its completion listener saves both values on success, then always calls
 * LicensingHelper.update with whether the catalog differs from the stored copy.
 */
package com.brarilia.applockplus.utils.tracking;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.common.preferences.SharedPrefs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigHelper {
    private static String TAG = RemoteConfigHelper.class.getSimpleName();
    private FirebaseRemoteConfig remoteConfig;

    public RemoteConfigHelper() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build());

        Map<String, Object> defaultConfig = new HashMap<>();
        // Default used until a fetch activates a remote value: a JSON array of items, each with
        // mya, sku and type fields.
        defaultConfig.put("availableForPurchase", "[{\n\t\"mya\": \"algl0\",\n\t\"sku\": \"geo_lock\",\n\t\"type\": \"geolock\"\n}, {\n\t\"mya\": \"alsl0\",\n\t\"sku\": \"scheduled_lock\",\n\t\"type\": \"scheduleLock\"\n}, {\n\t\"mya\": \"albl0\",\n\t\"sku\": \"applockplus_bundle\",\n\t\"type\": \"bundle\"\n}]");
        remoteConfig.setDefaults(defaultConfig);
    }

    public void fetchRemoteConfig() {
        // The constructor turns developer mode off, so the 24-hour cache applies unless settings
        // are changed elsewhere; with developer mode on, every call would fetch anew.
        long cacheExpiration = 86400; // 24 hours in seconds.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean availableForPurchaseChanged = false;
                        if (task.isSuccessful()) {
                            // Activation must come before the getString calls so they return the
                            // newly fetched values, not the previous ones.
                            remoteConfig.activateFetched();
                            String trackingBlackList = remoteConfig.getString("trackingBlackList");
                            saveTrackingBlackList(trackingBlackList);
                            String availableForPurchase = remoteConfig.getString("availableForPurchase");
                            // Compared before saving, because after saveAvailableForPurchase the
                            // stored value equals the remote one and the check would always give
                            // false.
                            availableForPurchaseChanged = hasAvailableForPurchaseChanged(availableForPurchase);
                            saveAvailableForPurchase(availableForPurchase);
                            LicensingHelper.resetCatalog();
                        } else {
                            // fetch failed, keep the stored values
                            String tag = TAG;
                        }
                        // Runs after both success and failure; on failure the flag stays false, so
                        // the stored values are kept and update is told nothing changed.
                        LicensingHelper.update(availableForPurchaseChanged);
                    }
                });
    }

    private void saveTrackingBlackList(String trackingBlackList) {
        SharedPrefs.putString(ApplockApp.getInstance(), "TRACKING_BLACK_LIST", trackingBlackList);
        // Clearing the cache makes the next filter check reload the list just saved.
        EventBlackList.clearBlackList();
    }

    private void saveAvailableForPurchase(String availableForPurchase) {
        SharedPrefs.putString(ApplockApp.getInstance(), "availableForPurchase", availableForPurchase);
        refreshPurchaseState();
    }

    private void refreshPurchaseState() {
        LicensingHelper.resetCatalog();
    }

    private boolean hasAvailableForPurchaseChanged(String remoteAvailableForPurchase) {
        // Reads the copy saved by the previous successful fetch; the comparison is an exact string
        // match, so a whitespace difference counts as a change.
        String bundledData = SharedPrefs.getString(ApplockApp.getInstance(), "availableForPurchase");
        return !remoteAvailableForPurchase.equals(bundledData);
    }
}
