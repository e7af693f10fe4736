/*
 * Static typed accessors over SharedPrefs, where each getter and setter pair shares one fixed
 * string key, so renaming the key on only one side splits the pair. Readers that pass a default
 * fall back to it when the key was never written. The master switch, foreground notification and
 * lock app checkbox start as true, the other flags start as false, and both referrer strings start
 * as null. Several setters take no value and only ever write true, so within this class those
 * flags stay set once set.
 */
package com.brarilia.applockplus;

import android.content.Context;

import com.brarilia.common.preferences.SharedPrefs;

public class AppPrefs {
	
	/**
	 * Reads with getLong and no explicit default, so a time that was never written comes back as
	 * whatever SharedPrefs.getLong gives for a missing key.
	 */
	public static long getPackageListChangedTime(Context context) {
		return SharedPrefs.getLong(context, "package_list_changed_time_key");
	}
	
	public static void setPackageListChangedTime(Context context, long packageListChangedTime) {
		SharedPrefs.putLong(context, "package_list_changed_time_key", packageListChangedTime);
	}
	
	public static boolean isLogoutPending(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "logout_pending", false);
	}
	
	public static void setLogoutPending(Context context, boolean shouldLogout) {
		SharedPrefs.putBoolean(context, "logout_pending", shouldLogout);
	}
	
	public static void setIconHidden(Context context, boolean isHidden) {
		SharedPrefs.putBoolean(context, "prefs_icon_hidden", isHidden);
	}
	
	public static boolean isIconHidden(Context context) {
		// Uses getBoolean with no explicit default, unlike most flags here.
		return SharedPrefs.getBoolean(context, "prefs_icon_hidden");
	}
	
	public static void setAppLockDataMigrated(Context context) {
		SharedPrefs.putBoolean(context, "prefs_applock_data_migrated", true);
	}
	
	/**
	 * Tests whether the key exists, not its value, so any stored value, even false, counts as
	 * migrated; setAppLockDataMigrated only stores true.
	 */
	public static boolean isAppLockDataMigrated(Context context) {
		return SharedPrefs.hasPref(context, "prefs_applock_data_migrated");
	}
	
	public static void setSetupComplete(Context context) {
		SharedPrefs.putBoolean(context, "prefs_setup_complete", true);
	}
	
	public static boolean isSetupComplete(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "prefs_setup_complete", false);
	}

	public static void setMasterSwitch(Context context, boolean isMasterSwitchOn) {
		SharedPrefs.putBoolean(context, "prefs_master_switch", isMasterSwitchOn);
	}
	
	/**
	 * Defaults to true, so the master switch reads as on until it is explicitly set to false.
	 */
	public static boolean isMasterSwitchOn(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "prefs_master_switch", true);
	}
	
	public static boolean isForegroundNotificationOn(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "foreground_notification_switch", true);
	}
	
	public static void setForegroundNotification(Context context, boolean isForegroundNotificationOn) {
		SharedPrefs.putBoolean(context, "foreground_notification_switch", isForegroundNotificationOn);
	}
	
	/**
	 * Read with getBoolean and no explicit default, the same way as isIconHidden.
	 */
	public static boolean isAppLockPlus(Context context) {
		return SharedPrefs.getBoolean(context, "prefs_applock_plus");
	}

	public static void setLockAppCheckboxPre(Context context, boolean isLockAppCheckboxPre) {
		SharedPrefs.putBoolean(context, "lock_app_checkbox_pre", isLockAppCheckboxPre);
	}
	
	public static boolean isLockAppCheckboxPre(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "lock_app_checkbox_pre", true);
	}
	
	/**
	 * Returns null, not an empty string, when no referrer was stored, so callers must check for
	 * null.
	 */
	public static String getReferrer(Context context) {
		return SharedPrefs.getStringWithDefault(context, "prefs_referrer", null);
	}
	
	public static void setReferrer(Context context, String referrer) {
		SharedPrefs.putString(context, "prefs_referrer", referrer);
	}
	
	public static String getReferrerEmail(Context context) {
		return SharedPrefs.getStringWithDefault(context, "prefs_referrer_email", null);
	}
	
	public static void setReferrerEmail(Context context, String referrerEmail) {
		SharedPrefs.putString(context, "prefs_referrer_email", referrerEmail);
	}

	/**
	 * One-way flag: only true is ever written here, so isGroupsFtu changes from false to true once
	 * and then stays true.
	 */
	public static void setGroupsFtu(Context context) {
		SharedPrefs.putBoolean(context, "groups_ftu", true);
	}

	public static boolean isGroupsFtu(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "groups_ftu", false);
	}

	public static void setGeolockTooltipClosed(Context context) {
		SharedPrefs.putBoolean(context, "user_closed_geolock_tooltip", true);
	}

	public static boolean isGeolockTooltipClosed(Context context) {
		return SharedPrefs.getBooleanWithDefault(context, "user_closed_geolock_tooltip", false);
	}

    public static void setAllAppsSaved(Context context) {
        SharedPrefs.putBoolean(context, "prefs_all_apps_saved", true);
    }

    public static boolean isAllAppsSaved(Context context) {
        return SharedPrefs.getBooleanWithDefault(context, "prefs_all_apps_saved", false);
    }

    /**
     * Follows the same one-way pattern as the other flag setters; isPokemonAck reads false until
     * this runs.
     */
    public static void setPokemonAck(Context context) {
        SharedPrefs.putBoolean(context, "prefs_pokemon_ack", true);
    }

    public static boolean isPokemonAck(Context context) {
        return SharedPrefs.getBooleanWithDefault(context, "prefs_pokemon_ack", false);
    }

}
