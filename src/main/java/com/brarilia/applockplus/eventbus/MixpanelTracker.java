package com.brarilia.applockplus.eventbus;

import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.analytics.AnalyticsTracker;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.Digests;
import com.mixpanel.android.mpmetrics.g;
import com.mixpanel.android.mpmetrics.i;

/**
 * Singleton. initialize() must follow AnalyticsTracker.initialize(), because the constructor
 * fetches people and identifies the user.
 */
public class MixpanelTracker {

    private static final String TAG = MixpanelTracker.class.getName();

    private static MixpanelTracker instance;

    private g.b people;

    private static String emailKey = "email";

    private MixpanelTracker() {
        people = AnalyticsTracker.getInstance().getPeople();
        identifyUser();
    }

    public static MixpanelTracker getInstance() {
        // Fails fast until initialize() has run; ApplockApp calls it in initServices().
        if (instance == null) {
            throw new IllegalStateException("Mixpanel was not initialized yet");
        }
        return instance;
    }

    public static void initialize() {
        // Repeat calls keep the first instance and do not identify the user again.
        if (instance == null) {
            instance = new MixpanelTracker();
        }
    }

    public void identifyUser(){
        ApplockApp context = ApplockApp.getInstance();

        String currentMixpanelId = people.a();
        String deviceId = DeviceIdentity.getDeviceId(context);

        // After setup the user is identified by the SHA-1 of the stored email, before setup by the
        // device id. Either call is skipped when the current id already matches, ignoring case.
        if (AppPrefs.isSetupComplete(context)) {
            UserAvatar avatar = UserAvatar.loadStored();
            String email = avatar.getEmail();
            String sha1Email = Digests.sha1Hash(email);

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
        AnalyticsTracker.getInstance().identify(id);
    }

    public void identifyByEmail(String email) {
        String sha1Email = Digests.sha1Hash(email);

        // Only the SHA-1 hash is passed on, both as the email property and as the identity, never
        // the plain address.
        people.a(emailKey, sha1Email);
        AnalyticsTracker.getInstance().identify(sha1Email);
    }

    public void alias(String email) {
        AnalyticsTracker.getInstance().setSuperProperty(Digests.sha1Hash(email), null);
    }

    public void addListener(i listener) {
        people.a(listener);
    }

    public void removeListener(i listener) {
        people.b(listener);
    }

}
