/*
 * Tests PIN recovery by two routes: the stored password on the pass screen, and a reset code
 * mailed by a local backend and typed on the email screen. Setup stores a PIN and password, locks
 * the chat package, saves the account email and registers that email with this device's id at a
 * freshly started backend. Robolectric records started activities but does not run them, so each
 * create-PIN or create-password screen is built by hand from the captured intent and its result
 * code is handed back with receiveResult. Backend replies arrive asynchronously, so await polls
 * the main looper until a value appears.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.model.UserAvatar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class RecoverPinTest {
    private static final String CHAT = "com.example.chat";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new backend for every test: started in setup, stopped in the after-method, and stopped
     * early by the unreachable-backend test.
     */
    private LocalBackend backend;

    @Before
    public void lockedChatAppWithPinAndPassword() throws Exception {
        LockCredentials.setPin("1234");
        LockCredentials.setPassword("secret1");
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        LockedAppManager.setCurrentlyBlockedPackage(context, CHAT);
        // The address the reset mail goes to; the code screen's title shows a masked form of it.
        new UserAvatar().setEmail("abcdef@mail.example").save();
        // the account signed in on this device, at the local backend
        backend = TestHost.startBackend();
        // Writing to the output stream with doOutput set sends the request as a POST to the
        // backend's register endpoint.
        HttpURLConnection register = (HttpURLConnection) new URL(backend.ssldUrl + "register").openConnection();
        register.setDoOutput(true);
        // The uid is the same device id the app reads, so the backend holds an account for this
        // device under this email.
        register.getOutputStream().write(("{\"id\":{\"email\":\"abcdef@mail.example\",\"uid\":\""
                + DeviceIdentity.getDeviceId(context) + "\"}}").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the reply; setup fails unless
        // registration returned 200.
        assertEquals(200, register.getResponseCode());
    }

    @After
    public void stopBackend() {
        backend.stop();
        // The email screen suspends locking while it is open; clearing it here keeps a test that
        // ends with locking suspended from affecting the next one.
        LockedAppManager.setSuspended(false);
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // At most 100 rounds with a 50 ms sleep, about five seconds, then null; a caller that
        // reads .intent from that null fails with a NullPointerException rather than an assertion.
        for (int i = 0; i < 100; i++) {
            // Posted main-looper tasks run first, so a delivered response has updated the views
            // before the supplier reads them.
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Returns "title: desc" from the first BrariliaDialog that has a view, or null when none is
     * showing yet, which makes await keep polling.
     */
    private static String dialogText(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // getView() stays null until the dialog fragment has created its view; skipping such a
            // fragment lets a later poll read it.
            if (fragment instanceof BrariliaDialog && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.title)).getText() + ": "
                        + ((TextView) fragment.getView().findViewById(R.id.desc)).getText();
            }
        }
        return null;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.userinputscreen_title)).getText().toString();
    }

    private ALRecoverPinViaPassActivity passScreen() {
        return Robolectric.buildActivity(ALRecoverPinViaPassActivity.class).setup().get();
    }

    @Test
    public void rightPasswordLetsTheUserSetANewPin() {
        ALRecoverPinViaPassActivity activity = passScreen();
        // checked while typing, no submit needed
        ((EditText) activity.findViewById(R.id.userinputscreen_edit_text)).setText("secret1");

        // The password match starts the create-PIN screen for a result, in CHANGE_PIN mode under
        // the literal extra key.
        Intent createPin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN,
                createPin.getSerializableExtra("extra_create_pin_screen_mode"));
        ALCreatePinActivity pinScreen = Robolectric.buildActivity(ALCreatePinActivity.class, createPin).setup().get();
        // Typed twice: once to enter the new PIN and once to confirm it.
        CreateCredentialsTest.typePin(pinScreen, "5678", true);
        CreateCredentialsTest.typePin(pinScreen, "5678", true);
        // The create-PIN screen's own result code is handed back to the pass screen, as if it had
        // returned.
        shadowOf(activity).receiveResult(createPin, shadowOf(pinScreen).getResultCode(), null);

        // back to the lock screen with OK, which closes it: the app is open
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(LockedAppManager.getLockedAppInfo(CHAT).isUnlocked());
        assertTrue(LockCredentials.checkPin("5678"));
        // The old PIN stops working once the new one is set.
        assertFalse(LockCredentials.checkPin("1234"));
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedAndTheFourthOffersTheResetCode() {
        ALRecoverPinViaPassActivity activity = passScreen();
        assertEquals(activity.getString(R.string.recover_pin_via_pass_screen_title_enter_pass), title(activity));
        // An empty password counts as a wrong attempt and gets the same toast.
        CreateCredentialsTest.typePassword(activity, "");
        assertEquals(activity.getString(R.string.recover_pin_via_pass_screen_wrong_pass), ShadowToast.getTextOfLatestToast());
        // Three more wrong passwords make four attempts in all, after which the title changes to
        // the forgot-password text.
        for (int i = 0; i < 3; i++) {
            CreateCredentialsTest.typePassword(activity, "wrong-" + i);
        }

        assertEquals(activity.getString(R.string.recover_pin_via_pass_screen_title_forgot_pass), title(activity));
        // The offer only changes the title: nothing is started and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(LockCredentials.checkPin("0000"));
    }

    @Test
    public void cancelLeavesEitherScreen() {
        ALRecoverPinViaPassActivity pass = passScreen();
        pass.findViewById(R.id.userinputscreen_numpad_cancel).performClick();
        assertTrue(pass.isFinishing());

        // Opening the email screen suspends locking, and cancelling it turns locking back on.
        ALRecoverPinViaEmailActivity email = Robolectric.buildActivity(ALRecoverPinViaEmailActivity.class).setup().get();
        assertTrue(LockedAppManager.isSuspended());
        email.findViewById(R.id.userinputscreen_numpad_cancel).performClick();
        assertTrue(email.isFinishing());
        assertFalse(LockedAppManager.isSuspended());
    }

    @Test
    public void resetCodeFromTheMailLetsTheUserSetANewPinAndPassword() throws Exception {
        ALRecoverPinViaEmailActivity email = codeScreen();
        // Each mail-log entry begins with "to <address>:"; entry 0 is the mail sent when
        // codeScreen asked for a code.
        assertTrue(backend.mailLog.get(0).startsWith("to abcdef@mail.example:"));
        // The local part keeps its first two characters and the rest is starred, so "abcdef" shows
        // as "ab****".
        assertEquals("Enter the code sent to ab****@mail.example", title(email));
        CreateCredentialsTest.typePin(email, mailedCode(), true);

        // The code is checked by the backend off the main thread, so the create-PIN request
        // appears only after that reply.
        Intent createPin = await(() -> startedForResult(email)).intent;
        assertEquals(ALCreatePinActivity.class.getName(), createPin.getComponent().getClassName());
        ALCreatePinActivity pinScreen = Robolectric.buildActivity(ALCreatePinActivity.class, createPin).setup().get();
        CreateCredentialsTest.typePin(pinScreen, "5678", true);
        CreateCredentialsTest.typePin(pinScreen, "5678", true);
        shadowOf(email).receiveResult(createPin, shadowOf(pinScreen).getResultCode(), null);

        // The password step is requested right after the PIN result, with no network call in
        // between, so no await is needed.
        Intent createPassword = startedForResult(email).intent;
        ALCreatePasswordActivity passScreen = Robolectric.buildActivity(ALCreatePasswordActivity.class, createPassword).setup().get();
        CreateCredentialsTest.typePassword(passScreen, "secret2");
        CreateCredentialsTest.typePassword(passScreen, "secret2");
        shadowOf(email).receiveResult(createPassword, shadowOf(passScreen).getResultCode(), null);

        // With both steps done the screen closes, locking resumes and the chat app stays unlocked.
        assertTrue(email.isFinishing());
        assertFalse(LockedAppManager.isSuspended());
        assertTrue(LockedAppManager.getLockedAppInfo(CHAT).isUnlocked());
        assertTrue(LockCredentials.checkPin("5678"));
        assertTrue(LockCredentials.checkPassword("secret2"));
    }

    @Test
    public void backingOutOfTheNewPinOrPasswordResumesLocking() throws Exception {
        ALRecoverPinViaEmailActivity pinStep = codeScreen();
        CreateCredentialsTest.typePin(pinStep, mailedCode(), true);
        // First half: cancelling the new-PIN step closes the code screen and resumes locking.
        shadowOf(pinStep).receiveResult(await(() -> startedForResult(pinStep)).intent, Activity.RESULT_CANCELED, null);
        assertTrue(pinStep.isFinishing());
        assertFalse(LockedAppManager.isSuspended());

        ALRecoverPinViaEmailActivity passwordStep = codeScreen();
        CreateCredentialsTest.typePin(passwordStep, mailedCode(), true);
        // Second half: the PIN step returns OK, then the password step is cancelled, with the same
        // outcome.
        shadowOf(passwordStep).receiveResult(await(() -> startedForResult(passwordStep)).intent, Activity.RESULT_OK, null);
        shadowOf(passwordStep).receiveResult(startedForResult(passwordStep).intent, Activity.RESULT_CANCELED, null);
        assertTrue(passwordStep.isFinishing());
        assertFalse(LockedAppManager.isSuspended());
    }

    /** Asks for a code from the password screen's link, as the user does, and opens the code screen. */
    /**
     * The host keeps one list of all started activities, newest first: the next one this screen
     * started for a result. Plain starts (the email screen, which the pass screen starts without a
     * request code; seen here once on a loaded machine) are skipped.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode < 0);
        return started;
    }

    /**
     * Clicking the link sends the mail request, and the email screen's intent appears only after
     * the reply; callers read the mail log right after this returns and rely on the mail being
     * there.
     */
    private ALRecoverPinViaEmailActivity codeScreen() throws InterruptedException {
        ALRecoverPinViaPassActivity pass = passScreen();
        pass.findViewById(R.id.userinputscreen_link_text).performClick();
        Intent emailIntent = await(() -> shadowOf(pass).getNextStartedActivity());
        return Robolectric.buildActivity(ALRecoverPinViaEmailActivity.class, emailIntent).setup().get();
    }

    private String mailedCode() {
        // The newest mail holds the current code, and the code is its last six characters: a mail
        // ending ": 482913" yields "482913".
        String mail = backend.mailLog.get(backend.mailLog.size() - 1);
        return mail.substring(mail.length() - 6);
    }

    @Test
    public void wrongCodeIsRefusedWithTheBackendsError() throws Exception {
        ALRecoverPinViaEmailActivity email = codeScreen();
        // A code certain to be wrong: "000000", or "111111" when the mailed code happens to be
        // "000000".
        CreateCredentialsTest.typePin(email, mailedCode().equals("000000") ? "111111" : "000000", true);

        assertEquals(email.getString(R.string.recover_pin_via_email_screen_unlock_failed) + ": " + email.getString(R.string.recover_pin_via_email_screen_wrong_reset_code),
                await(() -> dialogText(email)));
        assertNull(shadowOf(email).getNextStartedActivity());
        // After a refused code, locking stays suspended because the code screen is still open.
        assertTrue(LockedAppManager.isSuspended());
    }

    @Test
    public void expiredCodeIsRefusedWithTheBackendsError() throws Exception {
        // With a zero lifetime, every code has already expired by the time it is submitted.
        backend.resetCodeLifetimeMillis = 0;
        ALRecoverPinViaEmailActivity email = codeScreen();
        CreateCredentialsTest.typePin(email, mailedCode(), true);

        assertEquals(email.getString(R.string.recover_pin_via_email_screen_unlock_failed) + ": " + email.getString(R.string.recover_pin_via_email_screen_reset_code_expired),
                await(() -> dialogText(email)));
        assertNull(shadowOf(email).getNextStartedActivity());
    }

    @Test
    public void noNetworkIsReportedAsSuch() throws Exception {
        ALRecoverPinViaPassActivity pass = passScreen();
        // Without an active network the link shows the no-network dialog and sends no request, so
        // the mail log stays empty.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pass.findViewById(R.id.userinputscreen_link_text).performClick();

        assertEquals(pass.getString(R.string.NoNetworkAvailable) + ": " + pass.getString(R.string.PleaseEnableNetwork),
                await(() -> dialogText(pass)));
        assertTrue(backend.mailLog.isEmpty());
        assertFalse(pass.isFinishing());
    }

    @Test
    public void unreachableBackendGivesTheGenericError() throws Exception {
        ALRecoverPinViaEmailActivity email = codeScreen();
        // The backend stops after the code was mailed, so only the code check finds it
        // unreachable.
        backend.stop();
        CreateCredentialsTest.typePin(email, mailedCode(), true);

        assertEquals(email.getString(R.string.web_error_unknown_error) + ": " + email.getString(R.string.backend_unknown_error),
                await(() -> dialogText(email)));
        assertNull(shadowOf(email).getNextStartedActivity());
    }
}
