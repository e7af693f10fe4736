/*
 * Static accessors over SharedPrefs. Each getter and setter pair reads and writes one fixed key,
 * covering login state, device admin, GCM registration, app id, partner and operation.
 * AuthResponseHandler writes the anonymous, registered and operation values after a successful
 * login response, and AccountApi writes the GCM registered flag.
 */
package com.brarilia.common;

import android.content.Context;

import com.brarilia.common.preferences.SharedPrefs;

public class AppPrefs {

	public static boolean isAnonymousUser(final Context context) {
		return SharedPrefs.getBoolean(context, "anonymous_user_key");
	}

	public static void setAnonymousUser(final Context context, final boolean isAnonymousUser) {
		SharedPrefs.putBoolean(context, "anonymous_user_key", isAnonymousUser);
	}

	public static void setRegistered(final Context context, final boolean isRegistered) {
		SharedPrefs.putBoolean(context, "registered_anonymously", isRegistered);
	}

	/**
	 * Reads the "registered_anonymously" key, the same one setRegistered writes.
	 * AccountApi.isLoggedIn ORs it with isAnonymousUser.
	 */
	public static boolean isRegistered(final Context context) {
		return SharedPrefs.getBoolean(context, "registered_anonymously");
	}

	public static boolean isDeviceAdmin(final Context context) {
		return SharedPrefs.getBoolean(context, "device_aministrator_key");
	}

	public static void setDeviceAdmin(final Context context, final boolean isDeviceAdmin) {
		SharedPrefs.putBoolean(context, "device_aministrator_key", isDeviceAdmin);
	}

	public static void setGcmUpdateLastVersion(final Context context, final int gcmUpdateLastVersion) {
		SharedPrefs.putInt(context, "prefs_gcm_update_last_version", gcmUpdateLastVersion);
	}

	public static int getGcmUpdateLastVersion(final Context context) {
		// Returns -1 until setGcmUpdateLastVersion has stored a value.
		return SharedPrefs.getIntWithDefault(context, "prefs_gcm_update_last_version", -1);
	}

	public static void setGcmRegistered(final Context context, final boolean isGcmRegistered) {
		SharedPrefs.putBoolean(context, "prefs_gcm_registered", isGcmRegistered);
	}

	public static boolean isGcmRegistered(final Context context) {
		// Returns false until setGcmRegistered has written the key.
		return SharedPrefs.getBooleanWithDefault(context, "prefs_gcm_registered", false);
	}

	public static void setAppId(Context context, String appId) {
		SharedPrefs.putString(context, "app_id", appId);
	}

	public static String getAppId(Context context) {
		return SharedPrefs.getString(context, "app_id");
	}

    public static String getPartner(Context context) {
        // Returns a fixed default partner name when none is stored; this class has no setter for
        // it.
        return SharedPrefs.getStringWithDefault(context, "partner", "brarilia");
    }

	public static void setOperation(Context context, String operation) {
		SharedPrefs.putString(context, "operation", operation);
	}
}
