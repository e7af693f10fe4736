/*
 * Asks a fresh ForegroundAppDetector: a device without the usage stats API never needs access, and
 * the permission check runs only when the API exists.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import com.brarilia.common.preferences.ForegroundAppDetector;

/**
 * Whether the locker still needs the user to grant usage access to see the foreground app.
 */
public class UsageAccessUtils {

    /**
     * True when the device has the usage stats API and the permission is not granted yet.
     */
    public static boolean needsUsageAccess(Context context) {
        ForegroundAppDetector detector = new ForegroundAppDetector(context);
        return detector.hasUsageStatsApi() && !detector.hasUsageStatsPermission();
    }
}
