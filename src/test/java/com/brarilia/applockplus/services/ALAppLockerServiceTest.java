/*
 * Drives ALAppLockerService's foreground check by hand instead of through its monitor thread.
 * setUp marks setup complete, saves a mode-1 rule for CHAT and builds the service. Each
 * bringToFront puts one process in the shadow ActivityManager's list, polls checkForegroundApp
 * once and returns the activity the service started, or null. ShadowSystemClock moves time forward
 * across the relock window, and the last test runs the real lock screen with typed PINs.
 */
package com.brarilia.applockplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.activities.ALLockScreenActivity;
import com.brarilia.applockplus.activities.ActivityMain;
import com.brarilia.applockplus.activities.CreateCredentialsTest;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.preferences.ForegroundAppDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ALAppLockerServiceTest {
    private static final String CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private ALAppLockerService service;
    /**
     * Bound to the current service, so startLocker replaces it whenever the service is rebuilt.
     */
    private ForegroundAppDetector detector;

    @Before
    public void setUp() {
        AppPrefs.setSetupComplete(app);
        // Mode 1 for CHAT is the rule every test starts from; tests that need another rule save
        // over it.
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        startLocker();
    }

    private void startLocker() {
        service = Robolectric.buildService(ALAppLockerService.class).create().get();
        detector = new ForegroundAppDetector(service);
        // what startMonitor sets before the monitor thread polls; the test polls in its place
        ReflectionHelpers.setField(service, "previousInfo", new ForegroundAppDetector.AppInfo());
    }

    /** The host reports this package in front, and the monitor polls once. */
    private Intent bringToFront(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = packageName;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));
        service.checkForegroundApp(detector);
        // getNextStartedActivity consumes the intent it returns, so each call yields only what
        // this one poll started.
        return shadowOf(service).getNextStartedActivity();
    }

    @Test
    public void initServicesStartsTheLocker() {
        // With setup marked complete, initServices must request the locker service.
        ApplockApp.getInstance().initServices();
        assertEquals(ALAppLockerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockedAppOpensTheLockScreenAndOtherAppsAreLeftAlone() {
        // Notes has no rule, so the poll starts nothing.
        assertNull(bringToFront("com.example.notes"));

        Intent lockScreen = bringToFront(CHAT);
        assertEquals(ALLockScreenActivity.class.getName(), lockScreen.getComponent().getClassName());
        // The start mode extra carries the rule's mode, 1 as saved in setUp.
        assertEquals(1, lockScreen.getIntExtra(app.getString(R.string.start_mode_extra), -1));
        assertEquals(CHAT, LockedAppManager.getCurrentlyBlockedPackage(app));
    }

    @Test
    public void appOfADeletedGroupIsLockedByItsOwnRule() {
        PackageLockRule chat = new PackageLockRule(CHAT, 1);
        // The rule names a profile that was never saved as a group, and the lock still follows the
        // rule's own mode.
        chat.setProfileName("A deleted group");
        LockedAppManager.saveAppInfo(chat);
        assertEquals(ALLockScreenActivity.class.getName(), bringToFront(CHAT).getComponent().getClassName());
    }

    @Test
    public void aBackgroundProcessListedFirstIsNotTakenForTheAppInFront() {
        ActivityManager.RunningAppProcessInfo notes = new ActivityManager.RunningAppProcessInfo();
        notes.processName = "com.example.notes";
        // The cached process comes first in the list while chat keeps the constructor's default
        // importance; the lock screen that opens shows the detector picked chat.
        notes.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo chat = new ActivityManager.RunningAppProcessInfo();
        chat.processName = CHAT;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(notes, chat));
        service.checkForegroundApp(detector);
        assertEquals(ALLockScreenActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockedAppIsNotLockedAgainWithinTheTimeout() {
        bringToFront(CHAT);
        // The own package in front stands for the lock screen that the first poll opened.
        bringToFront(app.getPackageName());
        LockedAppManager.unlockCurrentApp(app); // the right PIN on the lock screen
        assertNull(bringToFront(CHAT));
        bringToFront("com.android.launcher");
        // 4 minutes after leaving for the launcher is still inside the 5-minute window, so chat
        // stays unlocked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertNull(bringToFront(CHAT));

        bringToFront("com.android.launcher");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); // lock_out_interval is 5 minutes
        // 6 minutes is past the 5-minute window, so the same poll now opens the lock screen again.
        assertEquals(ALLockScreenActivity.class.getName(),
                bringToFront(CHAT).getComponent().getClassName());
    }

    @Test
    public void afterSetupTheAppCoversItsOwnScreensButNotItsLockScreen() {
        LockCredentials.setPin("2580");
        TestHost.finishSetup();
        startLocker(); // the start that setup asked for
        String self = app.getPackageName();
        // This is set again before every poll of the own package, standing for the activity class
        // the resumed screen reports.
        ForegroundAppDetector.setDefaultClassName(ActivityMain.class.getName()); // as the resumed screen reports it
        assertNull(bringToFront(self)); // the screen in use is not covered at once

        bringToFront("com.android.launcher");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        ForegroundAppDetector.setDefaultClassName(ActivityMain.class.getName());
        Intent lock = bringToFront(self);
        assertEquals(ALLockScreenActivity.class.getName(), lock.getComponent().getClassName());
        ALLockScreenActivity lockScreen = Robolectric.buildActivity(ALLockScreenActivity.class, lock).setup().get();
        assertNull(bringToFront(self)); // the lock screen in front is not covered itself
        CreateCredentialsTest.typePin(lockScreen, "1111", true);
        // 1111 is not the PIN 2580 set above, so the screen stays open; typing 2580 then finishes
        // it.
        assertFalse(lockScreen.isFinishing());
        CreateCredentialsTest.typePin(lockScreen, "2580", false);
        assertTrue(lockScreen.isFinishing());
        ForegroundAppDetector.setDefaultClassName(ActivityMain.class.getName());
        // Once unlocked, the own screen is left uncovered.
        assertNull(bringToFront(self));
    }
}
