/*
 * App-side wrapper over the shared analytics tracker that decides which identity the Mixpanel user
 * carries. Once setup is complete, the user is identified by the SHA-1 hash of the stored email;
 * before that, by the device id. Either step is skipped when the current distinct id already
 * matches, ignoring case. It holds the People object taken from the shared tracker and exposes
 * tweak listener registration on it.
 */
package com.brarilia.applockplus.eventbus;

import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.Digests;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelTweaksUpdatedListener;

/**
 * Singleton. initialize() must follow com.brarilia.common.analytics.MixpanelTracker.initialize(), because the constructor
 * fetches people and identifies the user.
 */
public class MixpanelTracker {

    private static final String TAG = MixpanelTracker.class.getName();

    private static MixpanelTracker instance;

    private MixpanelAPI.People people;

    /**
     * Property name under which identifyByEmail stores the hashed email on the People profile.
     */
    private static String emailKey = "email";

    private MixpanelTracker() {
        people = com.brarilia.common.analytics.MixpanelTracker.getInstance().getPeople();
        identifyUser();
    }

    public static MixpanelTracker getInstance() {
        // Throws instead of creating the instance lazily, so initialize must have run first.
        if (instance == null) {
            throw new IllegalStateException("Mixpanel was not initialized yet");
        }
        return instance;
    }

    public static void initialize() {
        // Repeat calls are ignored, so the constructor identifies the user only once per process.
        if (instance == null) {
            instance = new MixpanelTracker();
        }
    }

    public void identifyUser(){
        ApplockApp context = ApplockApp.getInstance();

        String currentMixpanelId = people.getDistinctId();
        String deviceId = DeviceIdentity.getDeviceId(context);

        if (AppPrefs.isSetupComplete(context)) {
            UserAvatar avatar = UserAvatar.loadStored();
            String email = avatar.getEmail();
            String sha1Email = Digests.sha1Hash(email);

            // Example: a distinct id that already equals the hash, but in upper case, is left
            // alone because the comparison ignores case.
            if ( TextUtils.isEmpty(currentMixpanelId) || !currentMixpanelId.equalsIgnoreCase(sha1Email) ) { // Avoid identifying by the same email
                identifyByEmail(email);
            }
        } else {
            if (TextUtils.isEmpty(currentMixpanelId) || !deviceId.equalsIgnoreCase(currentMixpanelId)) { // Avoid identifying by the same id
                identify(deviceId);
            }
        }
    }

    public void identify(String id) {
        com.brarilia.common.analytics.MixpanelTracker.getInstance().identify(id);
    }

    public void identifyByEmail(String email) {
        String sha1Email = Digests.sha1Hash(email);

        // Only the hash is written to the profile and used as the id; this method never sends the
        // raw email.
        people.set(emailKey, sha1Email);
        com.brarilia.common.analytics.MixpanelTracker.getInstance().identify(sha1Email);
    }

    public void alias(String email) {
        com.brarilia.common.analytics.MixpanelTracker.getInstance().alias(Digests.sha1Hash(email), null);
    }

    public void addListener(OnMixpanelTweaksUpdatedListener listener) {
        people.addOnMixpanelTweaksUpdatedListener(listener);
    }

    public void removeListener(OnMixpanelTweaksUpdatedListener listener) {
        people.removeOnMixpanelTweaksUpdatedListener(listener);
    }

}
