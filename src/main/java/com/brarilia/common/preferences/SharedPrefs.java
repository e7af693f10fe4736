package com.brarilia.common.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class SharedPrefs {

    /** Get the default shared preference holder. */
	public static SharedPreferences getPrefs(Context context) {
		// Every helper here uses the default preferences file of the context's package.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

    /**
     * Opens an editor to modify preference values.
     *
     * @param context The context to open the preferences for.
     */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPrefs(context).edit();
	}

    /**
     * Commit the changes, async if it's possible. This is placed in a separate
     * method for compatibility with newer API levels. It is annotated with
     * {@link SuppressLint} because it calls a version locked API that is not
     * available when compiling with an old version of the SDK.
     */
    @SuppressLint("NewApi")
    public static void commitEdit(SharedPreferences.Editor preparedEdit) {
        // apply updates memory at once and writes to disk in the background, while commit writes
        // synchronously. A write made by apply may be lost if the process dies before it reaches
        // disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            preparedEdit.apply();
        } else {
            preparedEdit.commit();
        }
    }

	public static void clearPrefs(Context context) {
		commitEdit(getEditor(context).clear());
	}

	public static void removePref(Context context, String name) {
		commitEdit(getEditor(context).remove(name));
	}

	public static boolean hasPref(Context context, String name) {
		return getPrefs(context).contains(name);
	}

	public static void putString(Context context, String name, String value) {
		commitEdit(getEditor(context).putString(name, value));
	}

	/**
	 * A missing key gives "".
	 */
	public static String getString(Context context, String name) {
		return getStringWithDefault(context, name, "");
	}

	public static String getStringWithDefault(Context context, String name, String defaultValue) {
		return getPrefs(context).getString(name, defaultValue);
	}

	public static void putBoolean(Context context, String name, boolean value) {
		commitEdit(getEditor(context).putBoolean(name, value));
	}

	/**
	 * A missing key gives false.
	 */
	public static boolean getBoolean(Context context, String name) {
		return getBooleanWithDefault(context, name, false);
	}

	public static boolean getBooleanWithDefault(Context context, String name, boolean defaultValue) {
		return getPrefs(context).getBoolean(name, defaultValue);
	}

	public static void putInt(Context context, String name, int value) {
		commitEdit(getEditor(context).putInt(name, value));
	}

	/**
	 * A missing key gives 0.
	 */
	public static int getInt(Context context, String name) {
		return getIntWithDefault(context, name, 0);
	}

	public static int getIntWithDefault(Context context, String name, int defaultValue) {
		return getPrefs(context).getInt(name, defaultValue);
	}

	public static void putLong(Context context, String name, long value) {
		commitEdit(getEditor(context).putLong(name, value));
	}

	/**
	 * A missing key gives 0L.
	 */
	public static long getLong(Context context, String name) {
		return getLongWithDefault(context, name, 0L);
	}

	public static long getLongWithDefault(Context context, String name, long defaultValue) {
		return getPrefs(context).getLong(name, defaultValue);
	}

}
