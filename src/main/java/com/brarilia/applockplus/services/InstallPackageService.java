/*
 * Runs install-time work for two actions queued by the static helpers. "lock_app" opens the prompt
 * to lock a newly installed package, and "save_app" stores a rule for it. IntentService handles
 * queued intents one at a time in arrival order, so a lock request sent before a save is handled
 * first.
 */
package com.brarilia.applockplus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brarilia.applockplus.activities.LockInstalledPackageActivity;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.AppInfoUtils;

public class InstallPackageService extends IntentService {

    private static final String TAG = InstallPackageService.class.getSimpleName();

    public InstallPackageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, or none, are ignored.
        String action = intent.getAction();
        if ("lock_app".equals(action)) {
            String packageName = intent.getStringExtra("package_name");
            openLockActivity(this, packageName);

        } else if ("save_app".equals(action)) {
            String packageName = intent.getStringExtra("package_name");
            saveApp(packageName);
        }
    }

    private void saveApp(String packageName) {
        String appName = AppInfoUtils.getLabelIfLaunchable(this, packageName);
        // An empty label from AppInfoUtils means no rule is saved.
        if (!TextUtils.isEmpty(appName)) {
            // Mode 0 is the value getLockType in ALAppLockerService treats as unlocked unless
            // Pokemon mode is on, so the new rule records the app without locking it.
            LockedAppManager.saveAppInfo(new PackageLockRule(packageName, 0, appName));
        }
    }

    /**
     * Queues the prompt only when locking is enabled; the package name travels in the
     * "package_name" extra, as in queueSave.
     */
    public static void lockApp(Context c, String packageName) {
        //lock installed app
        if (LockedAppManager.isLockEnabled(c)) {
            Intent installService = new Intent(c, InstallPackageService.class);
            installService.setAction("lock_app");
            installService.putExtra("package_name", packageName);
            c.startService(installService);
        }
    }

    public static void queueSave(Context c, String packageName) {
        //queue app saving
        if (LockedAppManager.isLockEnabled(c)) {
            Intent installService = new Intent(c, InstallPackageService.class);
            installService.setAction("save_app");
            installService.putExtra("package_name", packageName);
            c.startService(installService);
        }
    }

    private void openLockActivity(Context c, String packageName) {
        LockInstalledPackageActivity.start(c, packageName);
    }
}
