/*
 * Tests the PIN and password creation screens by tapping numpad keys or sending an editor action,
 * then checking the activity result, the latest toast and what LockCredentials reports. Each PIN
 * or password is entered twice: the first entry chooses it and the second confirms it. The typing
 * helpers are static, and typePin is public, so other tests can use them. The mismatch tests
 * expect nothing stored, so they depend on no PIN or password being present when a test starts.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.managers.LockCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateCredentialsTest {

    /**
     * Indexed by digit value, so NUMPAD[7] is the key for 7; the order 0 to 9 must stay as it is.
     */
    static final int[] NUMPAD = {R.id.userinputscreen_numpad_0, R.id.userinputscreen_numpad_1,
            R.id.userinputscreen_numpad_2, R.id.userinputscreen_numpad_3, R.id.userinputscreen_numpad_4,
            R.id.userinputscreen_numpad_5, R.id.userinputscreen_numpad_6, R.id.userinputscreen_numpad_7,
            R.id.userinputscreen_numpad_8, R.id.userinputscreen_numpad_9};

    /** Types the digits on the numpad; with enter, presses its enter key too. */
    public static void typePin(Activity activity, String pin, boolean enter) {
        for (char c : pin.toCharArray()) {
            // Subtracting '0' turns the character into its index, so '7' gives 7; a character that
            // is not a digit gives an index outside 0..9, such as -3 for '-', and throws
            // ArrayIndexOutOfBoundsException.
            activity.findViewById(NUMPAD[c - '0']).performClick();
        }
        // Enter is pressed once after all the digits; with enter false, the digits stay in the
        // field without being submitted.
        if (enter) {
            activity.findViewById(R.id.userinputscreen_numpad_enter_image).performClick();
        }
    }

    static void typePassword(Activity activity, String password) {
        EditText input = activity.findViewById(R.id.userinputscreen_edit_text);
        // Setting the text alone submits nothing; onEditorAction with IME_ACTION_DONE calls the
        // screen's editor-action listener, as the keyboard's done key would.
        input.setText(password);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void createPinFirstTime() {
        ALCreatePinActivity activity = Robolectric.buildActivity(ALCreatePinActivity.class).setup().get();
        // The first entry chooses the PIN and the second confirms it; only after the matching
        // second entry does the activity finish.
        typePin(activity, "1234", true);
        typePin(activity, "1234", true);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // stored as a salted hash: only the same PIN matches
        assertFalse(LockCredentials.getPin().contains("1234"));
        // The check against a different PIN fails a checkPin that accepts anything.
        assertTrue(LockCredentials.checkPin("1234"));
        assertFalse(LockCredentials.checkPin("4321"));
    }

    @Test
    public void changePinReturnsOk() {
        // A PIN is already stored, so CHANGE_PIN mode replaces an existing one instead of creating
        // the first.
        LockCredentials.setPin("1111");
        // The extra key must match the key the activity reads, or the screen opens in its default
        // mode.
        Intent intent = new Intent().putExtra("extra_create_pin_screen_mode",
                ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN);
        ALCreatePinActivity activity = Robolectric.buildActivity(ALCreatePinActivity.class, intent).setup().get();
        typePin(activity, "2222", true);
        typePin(activity, "2222", true);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Change mode reports success with its own toast string.
        assertEquals(activity.getString(R.string.settings_screen_option_change_pin_successful),
                ShadowToast.getTextOfLatestToast());
        assertTrue(LockCredentials.checkPin("2222"));
    }

    @Test
    public void pinMismatchIsRefusedAndNothingStored() {
        ALCreatePinActivity activity = Robolectric.buildActivity(ALCreatePinActivity.class).setup().get();
        typePin(activity, "1234", true);
        typePin(activity, "5678", true);

        assertEquals(activity.getString(R.string.confirm_setup_pin_screen_pin_mismatch),
                ShadowToast.getTextOfLatestToast());
        // After a mismatch the screen stays open, so the user can confirm again.
        assertFalse(activity.isFinishing());
        assertFalse(LockCredentials.hasPin());
        // only the confirmation is typed again, into an empty field
        assertEquals("", ((EditText) activity.findViewById(R.id.userinputscreen_edit_text)).getText().toString());
        // One more entry of the first PIN completes setup, which shows the first PIN is kept
        // across the mismatch.
        typePin(activity, "1234", true);
        assertTrue(LockCredentials.checkPin("1234"));
    }

    @Test
    public void createPassword() {
        ALCreatePasswordActivity activity = Robolectric.buildActivity(ALCreatePasswordActivity.class).setup().get();
        typePassword(activity, "secret1");
        typePassword(activity, "secret1");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(LockCredentials.checkPassword("secret1"));
    }

    @Test
    public void emptyAndMismatchedPasswordsAreRefused() {
        ALCreatePasswordActivity activity = Robolectric.buildActivity(ALCreatePasswordActivity.class).setup().get();
        // An empty password is refused with the minimum-length message filled in with 6; if the
        // screen's minimum changes, this expected text must change too.
        typePassword(activity, "");
        assertEquals(String.format(activity.getString(R.string.setup_recovery_pass_screen_min_pass_length), 6),
                ShadowToast.getTextOfLatestToast());

        // The second entry differs from the first, so the confirmation fails.
        typePassword(activity, "secret1");
        typePassword(activity, "secret2");
        assertEquals(activity.getString(R.string.confirm_setup_pass_screen_pass_mismatch),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(LockCredentials.hasPassword());
        // The field is cleared after the mismatch, ready for the confirmation to be typed again.
        assertEquals("", ((EditText) activity.findViewById(R.id.userinputscreen_edit_text)).getText().toString());
    }
}
