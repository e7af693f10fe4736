/*
 * Tests the screen that asks for usage access and device admin. Each test builds the launch intent
 * through the activity's own static launcher, opens the screen with it, presses activate, and
 * feeds back a result for the system request. It then checks whether the screen stays open or
 * opens ActivityMain with a cleared task and finishes. ManagedState chooses between single-step
 * flows with a skip button and a managed flow, where usage access leads on to device admin and
 * then to setup being completed and ALAppLockerService being started. The managed state is reset
 * to false after every test.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.common.preferences.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GrantPrivilegesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen with the intent its own launcher sends. */
    private GrantPrivilegesActivity open(Intent launch) {
        return Robolectric.buildActivity(GrantPrivilegesActivity.class, launch).setup().get();
    }

    private Intent launchedForUsageStats() {
        GrantPrivilegesActivity.launchForUsageStats(app);
        // launchForUsageStats starts from the application context, so its intent is read from the
        // application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    /** This launcher needs an activity context, as ActivityMain's reminder bar gives it. */
    private Intent launchedForDeviceAdmin() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        GrantPrivilegesActivity.launchForDeviceAdmin(caller);
        // The intent is read from the caller activity's shadow, because the launcher starts from
        // that activity.
        return shadowOf(caller).getNextStartedActivity();
    }

    /** What the host reports for this app's usage access. */
    private void usageAccess(int mode) {
        // Sets the AppOps usage-stats mode for this package and uid, which the screen checks again
        // when the settings result comes back.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Presses activate and returns what the system screen was asked for. */
    private ShadowActivity.IntentForResult activate(Activity activity) {
        activity.findViewById(R.id.btn_activate).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void assertMainOpened(Activity activity) {
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // Both flags are masked out, so the check passes when both are set, whatever other flags
        // are present.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // the back stack is cleared
        assertEquals(newTask, main.getFlags() & newTask);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageAccessOpensTheSystemSettingsThenRechecks() {
        ManagedState.setManagedState(app, false);
        // MODE_IGNORED counts as not granted, so the first return from settings must leave the
        // screen open.
        usageAccess(AppOpsManager.MODE_IGNORED);
        GrantPrivilegesActivity activity = open(launchedForUsageStats());
        ShadowActivity.IntentForResult settings = activate(activity);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());

        // The settings screen returns RESULT_CANCELED both times; the screen decides by the AppOps
        // mode, as the second delivery shows.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing()); // not granted: the screen stays

        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertMainOpened(activity);
    }

    @Test
    public void deviceAdminIsRequestedFromTheSystem() {
        ManagedState.setManagedState(app, false);
        GrantPrivilegesActivity activity = open(launchedForDeviceAdmin());
        ShadowActivity.IntentForResult request = activate(activity);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());

        // RESULT_OK from the add-device-admin request is enough to move on to the main screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertMainOpened(activity);
    }

    @Test
    public void skipStopsTheDeviceAdminReminderAndGoesToMain() {
        ManagedState.setManagedState(app, false);
        GrantPrivilegesActivity activity = open(launchedForDeviceAdmin());
        activity.findViewById(R.id.skip).performClick();
        // Skip stores 5 under timesDevAdminDismissed; the default of 0 makes a missing value fail
        // the check.
        assertEquals(5, SharedPrefs.getIntWithDefault(app, "timesDevAdminDismissed", 0));
        assertMainOpened(activity);
    }

    @Test
    public void managedFlowRunsUsageAccessThenDeviceAdminThenStartsTheLocker() {
        ManagedState.setManagedState(app, true);
        usageAccess(AppOpsManager.MODE_IGNORED);
        GrantPrivilegesActivity usage = open(launchedForUsageStats());
        // The managed flow hides skip, so the steps cannot be bypassed.
        assertEquals(View.GONE, usage.findViewById(R.id.skip).getVisibility());
        ShadowActivity.IntentForResult settings = activate(usage);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(usage).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(usage.isFinishing());

        // The usage-access screen started the device-admin step itself, and that intent opens the
        // next screen.
        GrantPrivilegesActivity admin = open(shadowOf(usage).getNextStartedActivity());
        ShadowActivity.IntentForResult request = activate(admin);
        shadowOf(admin).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(AppPrefs.isSetupComplete(app));
        boolean lockerStarted = false;
        // The flag is ORed over every started service, so the locker is found whatever order the
        // services started in.
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            lockerStarted |= service.getComponent().getClassName().equals(ALAppLockerService.class.getName());
        }
        assertTrue(lockerStarted);
        assertMainOpened(admin);
    }

    @After
    public void leaveManagedState() {
        // Resets the stored managed state so the next test starts unmanaged unless it sets the
        // state itself.
        ManagedState.setManagedState(app, false);
    }
}
