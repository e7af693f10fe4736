/*
 * Looks up app display labels and decides which installed packages can be launched, all through
 * PackageManager. getLaunchableApps and getLabelIfLaunchable both filter with isLaunchable and
 * read labels from the package's ApplicationInfo.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brarilia.applockplus.data.PackageLockRule;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtils {

    private static final String TAG = AppInfoUtils.class.getSimpleName();

    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        return getAppLabel(pm, packageName);
    }

    /**
     * When the package is not installed, the lookup exception is swallowed and the package name
     * itself is returned as the label.
     */
    public static String getAppLabel(PackageManager pm, String packageName) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return appInfo != null ? pm.getApplicationLabel(appInfo).toString() : packageName;
    }

    public static List<PackageLockRule> getLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApps =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<PackageLockRule> userApps = new ArrayList<PackageLockRule>();
        for (ApplicationInfo appInfo : installedApps) {
            String packageName = appInfo.packageName;

            if (isLaunchable(pm, packageName)) {
                // Each launchable app becomes a rule built from its package name, 0 and its label.
                PackageLockRule packageRule =
                        new PackageLockRule(packageName, 0, pm.getApplicationLabel(appInfo).toString());
                userApps.add(packageRule);
            }
        }

        return userApps;
    }

    /**
     * Returns null when the package cannot be launched.
     */
    public static String getLabelIfLaunchable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        String label = null;
        if (isLaunchable(pm, packageName)) {
            label = getAppLabel(pm, packageName);
        }

        return label;
    }

    /**
     * A package counts as launchable if it has a launch intent; the two package installer names,
     * compared ignoring case, count even without one.
     */
    public static boolean isLaunchable(PackageManager pm, String packageName) {
        return pm.getLaunchIntentForPackage(packageName) != null ||
                packageName.equalsIgnoreCase("com.android.packageinstaller") ||
                packageName.equalsIgnoreCase("com.google.android.packageinstaller");
    }
}
