/*
 * Checks that an unfinished PIN recovery takes priority over the lock screen. With setup complete,
 * a mode-1 rule for the chat app and an email stored on UserAvatar, the recovery-by-email screen
 * is opened and then left through pause and stop. One locker poll with the chat app in front must
 * then start ALRecoverPinViaEmailActivity. The flag LockedAppManager keeps for the run is reset at
 * the end.
 */
package com.brarilia.applockplus.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.preferences.ForegroundAppDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecoveryInProgressTest {

    @Test
    public void lockerOpensTheCodeScreenInsteadOfTheLockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setSetupComplete(app);
        LockedAppManager.saveAppInfo(new PackageLockRule("com.example.chat", 1));
        // An account email is stored before the code screen is built, so the recovery runs with an
        // address in place.
        new UserAvatar().setEmail("abcdef@mail.example").save();
        ALAppLockerService service = Robolectric.buildService(ALAppLockerService.class).create().get();
        // what startMonitor sets before the monitor thread polls; the test polls in its place
        ReflectionHelpers.setField(service, "previousInfo", new ForegroundAppDetector.AppInfo());
        // the code screen was opened, and left without entering the code
        Robolectric.buildActivity(ALRecoverPinViaEmailActivity.class).setup().pause().stop();

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.chat";
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));
        // A single poll on the test thread, with the chat app as the only running process.
        service.checkForegroundApp(new ForegroundAppDetector(service));

        assertEquals(ALRecoverPinViaEmailActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        // LockedAppManager's state lasts for the whole run, so the suspended flag is set back to
        // false before any other test polls.
        LockedAppManager.setSuspended(false);
    }
}
