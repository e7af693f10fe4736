/*
 * Drives the settings screen through Robolectric, with setup marked complete before each test.
 * Tests click rows by id and read the effects in stored preferences, in started or stopped
 * services, in started intents, and in the package and device policy managers. Stored values and
 * service starts or stops are checked after controller.pause(), the point where the tests expect
 * the screen to apply them. The last test also follows the chosen unlock timeout into
 * PackageLockRule, using Robolectric's system clock.
 */
package com.brarilia.applockplus.activities;

import static com.brarilia.applockplus.TestHost.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.CustomBrariliaUninstallReceiver;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.common.deviceadmin.DeviceAdminCustomReceiver;
import com.brarilia.common.ui.SimpleSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ALSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ALSettingsActivity> controller;
    private ALSettingsActivity activity;

    @Before
    public void setUp() {
        // Marks setup as done in the preferences before any screen is opened.
        AppPrefs.setSetupComplete(app);
    }

    private void open() {
        // setup() runs create, start and resume, so the screen is fully shown before the test
        // clicks anything.
        controller = Robolectric.buildActivity(ALSettingsActivity.class).setup();
        activity = controller.get();
    }

    private void click(int row) {
        activity.findViewById(row).performClick();
        // Runs the work the click posted to the main looper, such as dialogs and switch listeners,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SimpleSwitch toggle(int row) {
        // Every row holds a toggle with the shared id settings_item_toggle, so the lookup is
        // scoped to the row first.
        return (SimpleSwitch) activity.findViewById(row).findViewById(R.id.settings_item_toggle);
    }

    @Test
    public void masterSwitchOffStopsTheLockerAndOnStartsItAgain() {
        open();
        // The master switch starts on in a fresh install.
        assertTrue(toggle(R.id.settings_enable_applock).isChecked());
        click(R.id.settings_enable_applock);
        controller.pause();
        assertFalse(AppPrefs.isMasterSwitchOn(app));
        // The stop is expected once the screen pauses, not at the click.
        assertEquals(ALAppLockerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.resume();
        click(R.id.settings_enable_applock);
        // Clears the starts recorded earlier, so the next assertion sees only the start caused by
        // this pause.
        shadowOf(app).clearStartedServices();
        controller.pause();
        assertEquals(ALAppLockerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchKeepsNoRoomOnItsLeftAndAJumpEndsItsSlide() {
        open();
        SimpleSwitch toggle = toggle(R.id.settings_enable_applock);
        assertEquals(toggle.getPaddingLeft(), toggle.getCompoundPaddingLeft()); // the switch sits at the right
        activity.findViewById(R.id.settings_enable_applock).performClick(); // the thumb starts sliding to off
        toggle.jumpDrawablesToCurrentState();
        // After jumpDrawablesToCurrentState the thumb sits at 0, the off end, with no animation
        // left to run.
        assertEquals(0f, (float) ReflectionHelpers.getField(toggle, "thumbPosition"), 0f);
    }

    @Test
    public void masterSwitchOffMeansNoLocker() {
        open();
        click(R.id.settings_enable_applock);
        controller.pause();
        shadowOf(app).clearStartedServices();

        // initServices starts nothing while the master switch is off.
        ApplockApp.getInstance().initServices(); // as at the next app start
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(LockedAppManager.isLockEnabled(app));
    }

    @Test
    public void notificationSwitchAndScreenOffLockAreStoredAndHonoured() {
        ServiceController<ALAppLockerService> locker = Robolectric.buildService(ALAppLockerService.class).create();
        open();
        click(R.id.settings_foreground_notification);
        assertFalse(AppPrefs.isForegroundNotificationOn(app));
        // The locker service that is already running leaves foreground mode as soon as the switch
        // flips, without waiting for a pause.
        assertTrue(shadowOf(locker.get()).isForegroundStopped());
        locker.destroy();

        click(R.id.screen_off_lock);
        controller.pause();
        assertFalse(LockedAppManager.getLockAppsOnScreenOff(app));
    }

    @Test
    public void credentialRowsAreDisabledWithoutACredential() {
        open();
        // No PIN or password is stored in a fresh test, so both change rows start disabled.
        assertFalse(activity.findViewById(R.id.settings_change_pin).isEnabled());
        assertFalse(activity.findViewById(R.id.settings_change_password).isEnabled());
    }

    @Test
    public void changeRowsOpenTheCreateScreensInChangeMode() {
        // Stored before the screen opens, so the rows come up enabled.
        LockCredentials.setPin("1234");
        LockCredentials.setPassword("secret1");
        open();
        assertTrue(activity.findViewById(R.id.settings_change_pin).isEnabled());

        click(R.id.settings_change_pin);
        Intent pin = shadowOf(activity).getNextStartedActivity();
        assertEquals(ALCreatePinActivity.class.getName(), pin.getComponent().getClassName());
        // The mode is sent as a Serializable enum extra under this key.
        assertEquals(ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN,
                pin.getSerializableExtra("extra_create_pin_screen_mode"));

        click(R.id.settings_change_password);
        Intent password = shadowOf(activity).getNextStartedActivity();
        assertEquals(ALCreatePasswordActivity.CreatePasswordScreenMode.CHANGE_PASSWORD,
                password.getSerializableExtra("extra_create_pass_screen_mode"));
    }

    @Test
    public void deviceAdminActivatesThroughTheSystemScreenAndWarnsBeforeRemoval() {
        open();
        click(R.id.settings_device_admin);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names DeviceAdminCustomReceiver as the admin component that the system
        // screen would enable.
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceAdminCustomReceiver.class.getName(), admin.getClassName());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin); // the user accepts on the system screen
        // Pausing and resuming makes the screen read the admin state again, which turns the toggle
        // on.
        controller.pause().resume();
        assertTrue(toggle(R.id.settings_device_admin).isChecked());

        click(R.id.settings_device_admin);
        dialogView(activity, R.id.btn_negative).performClick(); // "disable" in the warning
        // Choosing disable removes the admin at once, without going through another system screen.
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(toggle(R.id.settings_device_admin).isChecked());
    }

    @Test
    public void protectedAppsRowShowsOnlyWhereTheManufacturerAppExists() {
        open();
        // The row stays hidden while no activity answers the manufacturer's protected-apps intent.
        assertTrue(activity.findViewById(R.id.settings_protected_apps).getVisibility() != View.VISIBLE);

        Intent protect = new Intent().setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // An empty ResolveInfo is enough, since the row only needs the intent to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(protect, new ResolveInfo());
        // The check reads the package manager when the screen opens, which is why open() runs a
        // second time after the resolve info is added.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_protected_apps).getVisibility());
    }

    @Test
    public void hideIconDisablesTheLauncherAliasUntilTheAntivirusIsRemoved() {
        PackageInfo antivirus = new PackageInfo();
        antivirus.packageName = "com.brarilia.android";
        // With this package present the hide request goes through, and removing it below brings
        // the icon back.
        shadowOf(app.getPackageManager()).installPackage(antivirus);
        open();
        click(R.id.settings_hide_icon);
        // The positive button confirms hiding in the dialog that the row opens.
        dialogView(activity, R.id.btn_positive).performClick();

        // The launcher entry is an activity-alias, so hiding the icon disables that alias rather
        // than SplashActivity itself.
        ComponentName alias = new ComponentName(app, app.getPackageName() + ".activities.SplashActivityAlias");
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertTrue(AppPrefs.isIconHidden(app));
        assertTrue(toggle(R.id.settings_hide_icon).isChecked());

        // Robolectric registers manifest receivers with their actions only, so a package broadcast
        // (data "package:...") is handed to the receiver as Android would deliver it.
        new CustomBrariliaUninstallReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.brarilia.android")));
        // Removing the package makes the receiver enable the alias again and clear the hidden
        // flag.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertFalse(AppPrefs.isIconHidden(app));
    }

    @Test
    public void unlockTimeoutIsShownStoredAndAppliedInMinutes() {
        open();
        SeekBar bar = activity.findViewById(R.id.seek_bar_lock_time);
        // The bar's value is in minutes and starts at 5.
        assertEquals(5, bar.getProgress());
        bar.setProgress(10);
        TextView label = activity.findViewById(R.id.tv_lock_out_interval);
        // The label puts the minute count, here 10, into the placeholder of the string resource.
        assertEquals(String.format(activity.getString(R.string.lock_out_interval_min), 10), label.getText().toString());
        click(R.id.iv_info_btn);
        assertEquals(activity.getString(R.string.lock_out_interval_dialog_description, 10),
                ((TextView) dialogView(activity, R.id.desc)).getText().toString());
        controller.pause();
        // The stored interval is checked after the pause, which is when the screen writes it.
        assertEquals(10, LockedAppManager.getLockOutInterval(app));

        PackageLockRule rule = new PackageLockRule("com.example.chat", 1);
        rule.markUnlocked();
        rule.startIdleTimer();
        // 9 minutes is still inside the 10-minute window, so the app stays unlocked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        assertTrue(rule.isUnlocked());
        // 2 more minutes make 11, past the 10-minute window, so the rule locks again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertFalse(rule.isUnlocked());
    }
}
