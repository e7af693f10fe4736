package com.brarilia.common.preferences;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A utility to detect the current foreground app (with package and class name).
 * <p/>
 * <strong>Caution!</strong>
 * <ul>
 * <li>
 * The usage stats are not enabled per default; they cannot be enabled from inside the app.
 * The user might be asked if they want to grant permission (if {@link #hasUsageStatsPermission()} returns false).</li>
 * <li>It is good practice to have the full qualified name of the home activity set as "default"
 * className through {@link #setDefaultClassName(String)} because the main activity is actually only seldom
 * visible. So chances to detect the right foreground app are higher.</li>
 * <li>Since this check might be costly we want to avoid calling getForegroundApp() too often. For
 * this it makes sense to use an app specific check frequency and caching of the result.</li>
 * </ul>
 */

public class ForegroundAppDetector {

    private final ActivityManager activityManager;
    private final String packageName;
    private final PackageManager packageManager;
    private final TaskDetector taskDetector;
    private final ProcessDetector processDetector;
    private final UsageDetector usageDetector;
    /**
     * Static, so one value serves every detector instance. While empty, no class name is filled
     * in.
     */
    private static String defaultClassName = "";
    private UsageStatsManager usageStatsManager;
    private AppOpsManager appOpsManager;

    /**
     * The app-ops and usage-stats services are fetched only on Lollipop and later. Elsewhere they
     * stay null, and only the API-gated paths use them.
     */
    public ForegroundAppDetector(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        packageName = context.getPackageName();
        taskDetector = new TaskDetector();
        processDetector = new ProcessDetector();
        usageDetector = new UsageDetector();
    }

    public static void setDefaultClassName(String name) {
        defaultClassName = name;
    }

    public static class AppInfo {

        private String packageName;
        private String className;

        public AppInfo(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * Uses empty strings rather than null, matching the fallback in resolveApp.
         */
        public AppInfo() {
            this.packageName = "";
            this.className = "";
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * @return {@code true} if the device have the UsageStats API present (Android L+), {@code false}
     *         otherwise.
     */
    public boolean hasUsageStatsApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return {@code true} if the user has granted the app the usage stats permission, {@code false} otherwise.
     */
    public boolean hasUsageStatsPermission() {
        // Always false below Lollipop. Only MODE_ALLOWED counts as granted, and a missing own
        // package also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Never returns null. When every detector fails it yields an AppInfo with empty package and
     * class names.
     */
    public AppInfo getForegroundApp() {

        AppInfo result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // up to Android 19 KitKat; the running tasks check of ActivityManager is used first
            result = resolveApp(taskDetector, processDetector);
        } else if (hasUsageStatsApi() && hasUsageStatsPermission()) {
            // usage stats are available and permitted
            result = resolveApp(usageDetector, processDetector);
        } else {
            // Android 20 KitKat Watch or newer without usage stats; running processes first
            result = resolveApp(processDetector, taskDetector);
        }

        return result;
    }

    /**
     * The second detector is tried only when the first returns null. An AppInfo with empty names
     * counts as a result and is returned as is.
     */
    private AppInfo resolveApp(ProcessDetector first, ProcessDetector alternative) {
        AppInfo app = first.detectApp();

        // try alternative if first fails
        if (app == null) {
            app = alternative.detectApp();
        }
        return (app == null) ? new AppInfo("", "") : app;
    }

    /**
     * A null or empty package gives null, so the caller falls back. The own package gets the
     * default class name. "com.android.vending" is reported as this app when a default class name
     * is set.
     */
    private AppInfo toAppInfo(String packageName) {
        AppInfo appInfo = null;

        if (!TextUtils.isEmpty(packageName)) {
            String className = "";
            if (packageName.equalsIgnoreCase(this.packageName)) {
                className = defaultClassName;
            }
            if (packageName.equalsIgnoreCase("com.android.vending") && !TextUtils.isEmpty(defaultClassName)) {
                packageName = this.packageName;
                className = defaultClassName;
            }

            appInfo = new AppInfo(packageName, className);
        }

        return appInfo;
    }

    private class ProcessDetector {

        public AppInfo detectApp() {

            // Takes the first entry of the running process list that is in the foreground and uses
            // its process name as the package name.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            String runningPackage = "";
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo mainProcess : appProcesses) {
                    if (mainProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        runningPackage = mainProcess.processName;
                        break;
                    }
                }
            }
            return toAppInfo(runningPackage);
        }
    }

    @SuppressWarnings("deprecation")
    private class TaskDetector extends ProcessDetector {

        @Override
        public AppInfo detectApp() {
            AppInfo result = null;

            try {
                // Asks only for the top task. A SecurityException counts as no result, so the
                // fallback runs.
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                if ((tasks != null) && !tasks.isEmpty()) {
                    ActivityManager.RunningTaskInfo mainTask = tasks.get(0);
                    ComponentName runningComponent = mainTask.topActivity;
                    result = new AppInfo(runningComponent.getPackageName(), runningComponent.getClassName());
                }
            } catch (SecurityException e) {
                result = null;
            }

            return result;
        }
    }

    private class UsageDetector extends ProcessDetector {

        @Override
        public AppInfo detectApp() {
            AppInfo result = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String runningPackage = "";
                long end = System.currentTimeMillis();
                // Considers only stats last used within the past 10 seconds, passed as the window
                // of a daily query.
                long start = end - 10000 /* 10s */;
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        start, end);
                if (stats != null) {
                    // Keyed by last-used time, so the highest key is the most recently used app.
                    // Entries with equal times overwrite each other.
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats stat : stats) {
                        mySortedMap.put(stat.getLastTimeUsed(), stat);
                    }
                    if ((mySortedMap != null) && !mySortedMap.isEmpty()) {
                        runningPackage = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
                // With no stats the package is empty, which yields null here.
                result = toAppInfo(runningPackage);
            }
            return result;
        }
    }

}
