/*
 * Shows one setup screen asking the user to grant a single privilege: device admin, usage access,
 * or the vendor protected-apps screen. The static launch helpers put a Privilege value into the
 * intent, and onCreate reads it back. The ManagedState flag, read once in onCreate, decides which
 * texts appear, whether the skip link shows and how back behaves. The activate button opens the
 * matching system screen for a result, falling back to other settings screens. onActivityResult
 * then either goes to the main screen or, in managed mode, moves on from usage access to device
 * admin. goToMain replaces the whole task with the main activity and, in managed mode, first marks
 * setup complete and starts the background services.
 */
package com.brarilia.applockplus.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.applockplus.services.SyncAppListService;
import com.brarilia.applockplus.utils.LocationPermissions;
import com.brarilia.applockplus.utils.UsageAccessUtils;
import com.brarilia.common.deviceadmin.DeviceAdminCustomReceiver;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.preferences.SharedPrefs;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GrantPrivilegesActivity extends BaseEventActivity implements View.OnClickListener {
    public static final String TAG = GrantPrivilegesActivity.class.getSimpleName();
    /**
     * Extra key holding a Privilege enum, read back with getSerializableExtra in onCreate. If it
     * is absent, the activity finishes at once.
     */
    private static final String START_MODE_EXTRA = "startModeExtra";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Results with
     * any other code are ignored.
     */
    private static final int REQUEST_DEVICE_ADMIN = 4412;
    private static final int REQUEST_USAGE_STATS = 4413;
    private Privilege privilege;
    /**
     * Snapshot of ManagedState taken in onCreate. It chooses the texts and skip link, blocks back,
     * and makes goToMain start the services.
     */
    private boolean managedMode;

    private TextView titleView;
    private TextView descView;
    private TextView skipView;

    public static void launchForDeviceAdmin(Context context) {
        Intent intent = new Intent(context, GrantPrivilegesActivity.class);
        intent.putExtra(START_MODE_EXTRA, Privilege.DEVICE_ADMIN);
        context.startActivity(intent);
    }

    public static void launchForUsageStats(Context context) {
        Intent intent = new Intent(context, GrantPrivilegesActivity.class);
        // NEW_TASK lets a non-activity context, such as a service, start this screen. CLEAR_TOP
        // drops any activities above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(START_MODE_EXTRA, Privilege.USAGE_STATS);
        context.startActivity(intent);
    }

    public static void launchForProtectedApps(Context context) {
        Intent intent = new Intent(context, GrantPrivilegesActivity.class);
        intent.putExtra(START_MODE_EXTRA, Privilege.PROTECTED_APPS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_privileges);
        managedMode = ManagedState.isManagedState();
        findViewById(R.id.btn_activate).setOnClickListener(this);
        skipView = (TextView)findViewById(R.id.skip);
        titleView = (TextView)findViewById(R.id.title);
        descView = (TextView)findViewById(R.id.desc);

        final Intent intent = getIntent();
        if (intent != null) {
            // getSerializableExtra returns null when the extra is missing, and the null check
            // below handles that.
            privilege = (Privilege)intent.getSerializableExtra(START_MODE_EXTRA);
        }
        if (privilege == null) {
            finish();
        } else {
            // If usage access was requested but needsUsageAccess reports it is not needed, an
            // unmanaged user goes straight to main. A managed user is moved on to the device-admin
            // step instead.
            if (privilege == Privilege.USAGE_STATS && !UsageAccessUtils.needsUsageAccess(this)) {
                if (!managedMode) {
                    goToMain();
                    finish();
                    // Returning here keeps showUnmanagedState from running on a finishing
                    // activity.
                    return;
                } else {
                    privilege = Privilege.DEVICE_ADMIN;
                }
            }
            if (managedMode) {
                showManagedState();
            } else {
                showUnmanagedState();
            }
        }
    }

    /**
     * The skip link is hidden, so a managed user cannot bypass the step. PROTECTED_APPS has no
     * branch here and keeps the layout's own texts.
     */
    private void showManagedState() {
        skipView.setVisibility(View.GONE);
        if (privilege == Privilege.DEVICE_ADMIN) {
            titleView.setText(R.string.deviceadmin_managed_title);
            descView.setText(R.string.deviceadmin_managed_desc);
        } else if (privilege == Privilege.USAGE_STATS) {
            titleView.setText(R.string.usage_stats_managed_title);
            descView.setText(R.string.usage_stats_managed_desc);
        }
    }

    private void showUnmanagedState() {
        if (privilege == Privilege.USAGE_STATS) {
            titleView.setText(R.string.usage_stats_managed_title);
            descView.setText(R.string.enable_usage_access_dialog_desc);
            skipView.setVisibility(View.GONE);
        } else if (privilege == Privilege.DEVICE_ADMIN) {
            descView.setText(R.string.deviceadmin_desc);
            skipView.setOnClickListener(this);
            skipView.setText(Html.fromHtml(getString(R.string.deviceadmin_skip)));
        } else if (privilege == Privilege.PROTECTED_APPS) {
            titleView.setText(R.string.huawei_protected_apps_title);
            descView.setText(R.string.huawei_protected_apps_desc);
            skipView.setOnClickListener(this);
            skipView.setText(Html.fromHtml(getString(R.string.huawei_protected_apps_skip)));
        }
    }

    /**
     * Last step of the fallback chain. If even general settings cannot start, the exception is
     * only logged and the user stays on this screen.
     */
    private void openGeneralSettings(int requestCode) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            // we cannot do anything about
            Crashlytics.logException(e);
        }
    }

    private void openSecuritySettings(int requestCode) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            openGeneralSettings(requestCode);
        }
    }

    // falls back to the security settings, then to the general settings
    private void startSettingsActivity(Intent iSettings, int requestCode) {
        try {
            startActivityForResult(iSettings, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            openSecuritySettings(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Device admin counts as granted only with RESULT_OK. For usage access the result code is
        // ignored and the permission is queried again. If neither matches, the screen simply stays
        // open.
        if (requestCode == REQUEST_DEVICE_ADMIN && resultCode == RESULT_OK) {
            goToMain();
        } else if (requestCode == REQUEST_USAGE_STATS && LocationPermissions.hasUsageStatsPermission(this)) {
            if (managedMode) {
                // In managed mode, a new instance is opened for device admin and this one closes.
                launchForDeviceAdmin(this);
                finish();
            } else {
                goToMain();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activate:
                LockedAppManager.unlockSettings();
                if (privilege == Privilege.USAGE_STATS) {
                    startSettingsActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), REQUEST_USAGE_STATS);
                } else if (privilege == Privilege.DEVICE_ADMIN) {
                    startSettingsActivity(buildDeviceAdminIntent(this), REQUEST_DEVICE_ADMIN);
                } else if (privilege == Privilege.PROTECTED_APPS) {
                    // Nothing is awaited for the protected-apps screen; this activity finishes
                    // right after the shell command is issued.
                    openHuaweiProtectedApps(this);
                    finish();
                }
                break;
            case R.id.skip:
                if (privilege == Privilege.DEVICE_ADMIN) {
                    // Stores the fixed value 5 under this key, then falls through to goToMain
                    // below.
                    SharedPrefs.putInt(this, "timesDevAdminDismissed", 5);
                } else if (privilege == Privilege.PROTECTED_APPS) {
                    // Skipping protected apps only closes this screen; the break bypasses
                    // goToMain.
                    finish();
                    break;
                }
                goToMain();
                break;
        }
    }

    private Intent buildDeviceAdminIntent(Context context) {
        // A system request to activate DeviceAdminCustomReceiver as device admin, with an
        // explanation text the system shows to the user.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName adminComp = new ComponentName(context, DeviceAdminCustomReceiver.class);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComp);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                context.getString(R.string.device_admin_explanation));
        return intent;
    }

    private void goToMain() {
        if (managedMode) {
            startAppLockServices();
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        Intent iMain = new Intent(this, ActivityMain.class);
        // CLEAR_TASK with NEW_TASK wipes the current task, so the main activity becomes its only
        // root.
        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(iMain);
        finish();
    }

    private void startAppLockServices() {
        // Setup is marked complete before the locker service and the app-list sync are started.
        AppPrefs.setSetupComplete(this);
        ALAppLockerService.launch(this, true);

        SyncAppListService.start(this);
    }

    @Override
    public void onBackPressed() {
        if (managedMode) {
            // In managed mode, back does not close the screen; an informational dialog is shown
            // instead.
            new BrariliaDialog.Builder(this)
                    .setTitle(R.string.dialog_title_grant_permissions)
                    .setMessage(R.string.dialog_desc_grant_permissions)
                    .show(getSupportFragmentManager());
        } else {
            super.onBackPressed();
        }
    }

    public static void openHuaweiProtectedApps(Context context) {
        try {
            String cmd;
            // UserHandle and multiple users exist only from API 17, so older versions omit the
            // --user option.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String serialNumber = getUserSerialNumber(context);
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user "
                        + serialNumber;
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }

            // Runs an "am start" shell command. An IOException is swallowed, and the process
            // output and exit status are never read.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    // serial number of the current user, looked up by reflection; empty if unavailable
    private static String getUserSerialNumber(Context context) {
        String userSerial = "";
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (null == userManager) return userSerial;

        try {
            // Process.myUserHandle is static, so the invoke target is ignored. The handle's
            // runtime class is then used to find UserManager.getSerialNumberForUser. Any of the
            // caught reflection exceptions leaves the empty string.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
                    myUserHandle.getClass());
            long serial = (Long)getSerialNumberForUser.invoke(userManager, myUserHandle);
            userSerial = String.valueOf(serial);
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException
                | IllegalAccessException exception) {
        }

        return userSerial;
    }

    /**
     * Lets a caller check whether the vendor protect activity can be resolved before offering that
     * step.
     */
    public static boolean isHuaweiProtectedAppsAvailable(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");

        return canResolveIntent(context, intent);
    }

    private static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which implicit
        // startActivity calls require. An empty result gives false.
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return !resolveInfo.isEmpty();
    }

    /**
     * Serialized into START_MODE_EXTRA, it selects both the texts shown and the action of the
     * activate button.
     */
    public enum Privilege {
        DEVICE_ADMIN,
        USAGE_STATS,
        PROTECTED_APPS
    }
}
