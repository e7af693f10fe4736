/*
 * Robolectric tests of the lock screen activity for one locked package. Before each test the PIN
 * is set, a lock rule for the chat package is saved and that package is marked as the one
 * currently blocked, which tells the screen which app to release. Each test opens the screen,
 * types a PIN through CreateCredentialsTest.typePin and then checks whether the rule in
 * LockedAppManager reads as unlocked, whether the activity finishes and which toast was shown.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.LicensingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Package name the lock rule is saved under and later looked up by in every assertion.
     */
    private static final String CHAT = "com.example.chat";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void lockChatApp() {
        // The PIN every test treats as correct; the wrong-PIN test types "9999", which differs
        // from it.
        LockCredentials.setPin("1234");
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        // what the locker service stores before it opens the lock screen
        LockedAppManager.setCurrentlyBlockedPackage(context, CHAT);
    }

    /**
     * The start mode goes in under the key from a string resource, with the value 1; setup() runs
     * the activity up to resumed, so its views can be read and clicked right away.
     */
    private ALLockScreenActivity showLockScreen() {
        Intent intent = new Intent(context, ALLockScreenActivity.class)
                .putExtra(context.getString(R.string.start_mode_extra), 1);
        return Robolectric.buildActivity(ALLockScreenActivity.class, intent).setup().get();
    }

    @Test
    public void rightPinUnlocksTheApp() {
        ALLockScreenActivity activity = showLockScreen();
        assertFalse(LockedAppManager.getLockedAppInfo(CHAT).isUnlocked());

        CreateCredentialsTest.typePin(activity, "1234", false);

        assertTrue(activity.isFinishing());
        assertTrue(LockedAppManager.getLockedAppInfo(CHAT).isUnlocked());
        // nothing else is started: the locked app stays in front
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPinIsRefusedAndTheScreenStays() {
        ALLockScreenActivity activity = showLockScreen();

        CreateCredentialsTest.typePin(activity, "9999", true);

        assertEquals(activity.getString(R.string.applock_screen_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(LockedAppManager.getLockedAppInfo(CHAT).isUnlocked());
        // A refused PIN also clears the input field, so the next attempt starts from empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.userinputscreen_edit_text)).getText().toString());
    }

    @Test
    public void adSlotStaysHiddenForAnUnpaidInstall() {
        // Setup is marked complete before the screen opens, so the ad check runs against a fully
        // set-up install.
        AppPrefs.setSetupComplete(context);
        ALLockScreenActivity activity = showLockScreen();

        assertFalse(LicensingHelper.isPaid());
        // Comparing with VISIBLE by inequality accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.ads_banner).getVisibility());
    }
}
