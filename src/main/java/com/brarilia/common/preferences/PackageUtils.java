package com.brarilia.common.preferences;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Convenience functions for package name handling
 */
public class PackageUtils {

    /**
     * True only when package info is found; NameNotFoundException means not installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        boolean isInstalled = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Return the first non-empty string.
     *
     * @param value primary String
     * @param defaultValue a default String
     * @return {@code value} string if it's not {@code TextUtils.isEmpty(value)}, or {@code defaultValue} otherwise
     * @see android.text.TextUtils#isEmpty(CharSequence)
     */
    public static String firstNonEmpty(String value, String defaultValue) {
        // Both null and "" count as empty, so ("", "x") gives "x".
        return (!TextUtils.isEmpty(value)) ? value : defaultValue;
    }
}
