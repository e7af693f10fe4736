/*
 * Robolectric tests of the sign-up and sign-in flows, each run against a LocalBackend started
 * fresh for that test. Each test builds SetupActivity or a connect screen and fills a field
 * through submit. It then polls with waitFor until a background request ends in a started
 * activity, a finish, a toast or a dialog. Results are checked in the backend's accounts, the
 * stored UserAvatar, and the started intents and result codes on the shadow. The Facebook and
 * Google accounts a test signs in are shared state, and the teardown clears them.
 */
package com.brarilia.applockplus.activities;

import static com.brarilia.applockplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.security.PasswordEncoder;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Replaced before every test, so accounts added in one test never reach the next.
     */
    private LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Clears the signed-in accounts a test put in place, so a later test that expects no
        // sign-in does not inherit one.
        LoginManager.setSignedInAccount(null);
        AccessToken.setCurrentAccessToken(null);
        GoogleSignInApi.setSignedInAccount(null);
    }

    /**
     * The email step and the password step share btn_continue, so this one helper drives both;
     * field picks which EditText gets the text.
     */
    static void submit(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.btn_continue).performClick();
    }

    static boolean started(Activity activity, Class<?> cls) {
        // Peeking leaves the intent queued, so waitFor can call this again and again and a later
        // assert still sees the same intent.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(cls.getName());
    }

    @Test
    public void tourGoesOnToSetup() {
        FTUActivity tour = Robolectric.buildActivity(FTUActivity.class).setup().get();
        tour.findViewById(R.id.skip_button).performClick();
        assertTrue(started(tour, SetupActivity.class));
        // Skipping the tour also finishes it, so back does not return to it.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void newEmailRegistersThenPin() throws Exception {
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        submit(setup, R.id.et_email, "new@mail.example");
        waitFor(() -> started(setup, ALCreatePinActivity.class));
        // An unknown address registers a new account, which the backend stores with a password,
        // and the address is kept locally in UserAvatar.
        assertNotNull(backend.account("new@mail.example").password);
        assertEquals("new@mail.example", UserAvatar.loadStored().getEmail());
    }

    @Test
    public void loginForUpgradeWithWrongThenRightPassword() throws Exception {
        backend.addAccount("ann@mail.example", PasswordEncoder.getInstance().encode("secret1"));
        Activity upgrade = Robolectric.buildActivity(Activity.class).setup().get();
        // The request code 115 must come back on the intent the upgrade screen started, so its
        // result can be matched to the call.
        SetupActivity.startForLogin(upgrade, "an*@mail.example", 115);
        ShadowActivity.IntentForResult login = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals(115, login.requestCode);
        // SetupActivity is built from that started intent, so it runs in the login mode its extras
        // chose.
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, login.intent).setup().get();
        final TextView passwordLabel = setup.findViewById(R.id.tv_password);

        // 923: the e-mail has an account, so the password is asked for
        submit(setup, R.id.et_email, "ann@mail.example");
        waitFor(() -> setup.findViewById(R.id.et_password).isShown());
        // too short: refused before any request
        submit(setup, R.id.et_password, "abc");
        // A too-short password is reported by replacing the password label's text, not with a
        // toast.
        assertEquals(setup.getString(R.string.registration_password_min), passwordLabel.getText().toString());
        // 910: wrong password
        submit(setup, R.id.et_password, "wrong12");
        waitFor(() -> setup.getString(R.string.web_error_login_invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password keeps the screen open so the user can try again.
        assertFalse(setup.isFinishing());

        submit(setup, R.id.et_password, "secret1");
        waitFor(setup::isFinishing);
        // Only the right password ends the screen, and RESULT_OK goes back to the caller that
        // asked for the login.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        submit(setup, R.id.et_email, "not-an-email");
        assertEquals(setup.getString(R.string.registration_invalid_email_format),
                ((TextView) setup.findViewById(R.id.tv_email)).getText().toString());
        // Nothing is awaited here, so the sleep and the looper idle give any request that had been
        // sent time to arrive before the backend is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(backend.account("not-an-email"));
        assertNull(dialogText(setup));
    }

    @Test
    public void failedRequestWhileOfflineShowsNetworkPrompt() throws Exception {
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // With the backend stopped, the request fails.
        backend.stop();
        submit(setup, R.id.et_email, "new@mail.example");
        ConnectivityManager connectivity = (ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is cleared after the submit but before waitFor; the prompt checked below
        // depends on there being no active network when the failure is handled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitFor(() -> dialogText(setup) != null);
        assertEquals(setup.getString(R.string.PleaseEnableNetwork), dialogText(setup));
        // The failure stops the flow before the PIN screen.
        assertFalse(started(setup, ALCreatePinActivity.class));
    }

    @Test
    public void facebookSignInThenPin() throws Exception {
        // Profile fields the signed-in account returns; the backend account takes the last name
        // from here.
        JSONObject me = new JSONObject().put("id", "fb1").put("email", "bo@mail.example")
                .put("first_name", "Bo").put("last_name", "Lund");
        LoginManager.setSignedInAccount(new AccessToken("fb-token", me));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.btn_sign_in_facebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(setup).getNextStartedActivityForResult();
        // The connect screen runs from the intent SetupActivity started for a result, and it
        // finishes on its own once the backend call is done.
        final FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class,
                facebook.intent).setup().get();

        waitFor(connect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        assertEquals("Lund", backend.account("bo@mail.example").lastName);
        // The sign-in also stores a profile picture with the avatar.
        assertNotNull(UserAvatar.loadStored().getPictureBitmap());
        // Handing RESULT_OK back to SetupActivity is what moves it on to the PIN screen.
        shadowOf(setup).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        assertTrue(started(setup, ALCreatePinActivity.class));
    }

    @Test
    public void facebookScreenSavesItsViewsForARecreation() {
        LoginManager.setSignedInAccount(null);
        Activity setup = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle saved = new Bundle();
        // No account is signed in here; saveInstanceState must still complete and write the view
        // hierarchy under the framework's key.
        Robolectric.buildActivity(FacebookConnectActivity.class, new Intent(setup, FacebookConnectActivity.class))
                .setup().saveInstanceState(saved);
        assertTrue(saved.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void googleSignIn() throws Exception {
        // The display name is split at the space into the first and last names checked below.
        GoogleSignInAccount account = new GoogleSignInAccount("g1", "cy@mail.example", "Cy Dahl");
        GoogleSignInApi.setSignedInAccount(account);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.btn_sign_in_google).performClick();
        Intent google = shadowOf(setup).getNextStartedActivityForResult().intent;
        final GoogleConnectActivity connect = Robolectric.buildActivity(GoogleConnectActivity.class, google)
                .setup().get();

        waitFor(connect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        assertEquals("Cy", backend.account("cy@mail.example").firstName);
        assertEquals("Dahl", UserAvatar.loadStored().getLastName());
    }

    @Test
    public void shareGoesToTheShareDialog() throws Exception {
        // An empty profile is enough, since sharing does not read it.
        LoginManager.setSignedInAccount(new AccessToken("fb-token", new JSONObject()));
        Activity about = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookConnectActivity.launchShare(about, "App Lock", about.getString(R.string.share_fb_gp));
        Intent share = shadowOf(about).getNextStartedActivity();
        final FacebookConnectActivity connect = Robolectric.buildActivity(FacebookConnectActivity.class, share)
                .setup().get();

        // the dialog stand-in posts nothing and reports the share as cancelled
        waitFor(connect::isFinishing);
        ShareLinkContent link = (ShareLinkContent) ShareDialog.getLastShown();
        assertEquals(about.getString(R.string.play_url), link.getContentUrl().toString());
        // The description is share_fb_gp formatted with the play URL as its argument.
        assertEquals(about.getString(R.string.share_fb_gp, about.getString(R.string.play_url)), link.getContentDescription());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
    }

    static String dialogText(SetupActivity setup) {
        // The dialog is looked up by its class's simple name, the tag it must be shown under.
        BrariliaDialog dialog = (BrariliaDialog) setup.getSupportFragmentManager()
                .findFragmentByTag(BrariliaDialog.class.getSimpleName());
        // Returns null when no dialog is shown or its view is not yet created, so waitFor can poll
        // this until the text appears.
        return dialog == null || dialog.getView() == null ? null
                : ((TextView) dialog.getView().findViewById(com.brarilia.common.R.id.desc)).getText().toString();
    }
}
