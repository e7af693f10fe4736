/*
 * Runs first-time setup as a chain of screens started for a result. The account fragment signs in,
 * onSignedIn opens PIN creation, and onActivityResult moves on from the PIN to the recovery
 * password and then completes setup. Social sign-ins return through onActivityResult and rejoin
 * the chain through onSignedIn. In login-only mode the chain stops after sign-in with RESULT_OK.
 */
package com.brarilia.applockplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.auth.AuthFragment;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.services.ALAppLockerService;

/**
 * Setup after the tour: the account (AuthFragment: e-mail, Facebook or Google), the PIN, then the
 * recovery password; then setup is complete, the app's own rule and a rule for each installed app
 * are stored, the locker starts and the privileges screen goes on to the main screen. Started for
 * a login only (startForLogin), it ends with RESULT_OK once the account is signed in.
 */
public class SetupActivity extends BaseEventActivity implements AuthFragment.AuthListener {
    /**
     * Request codes that onActivityResult uses to tell which step returned, so each one must stay
     * distinct.
     */
    private static final int REQUEST_CREATE_PIN = 10;
    private static final int REQUEST_CREATE_PASSWORD = 11;
    private static final int REQUEST_FACEBOOK = 12;
    private static final int REQUEST_GOOGLE = 13;
    private static final String EXTRA_JUST_LOGIN = "extra_just_login";

    /**
     * Read once from the intent in onCreate; it decides whether sign-in ends the activity or leads
     * on to PIN creation.
     */
    private boolean justLogin;

    /**
     * The masked e-mail of the account to sign in to is not shown: the just-login screen asks for
     * the whole address.
     */
    public static void startForLogin(Activity activity, String maskedEmail, int requestCode) {
        Intent intent = new Intent(activity, SetupActivity.class);
        intent.putExtra(EXTRA_JUST_LOGIN, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        justLogin = getIntent().getBooleanExtra(EXTRA_JUST_LOGIN, false);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one tagged AuthFragment.TAG, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // Without arguments the fragment offers the device account's e-mail as its hint.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, justLogin ? AuthFragment.newInstance(true)
                            : new AuthFragment(), AuthFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onFacebookSignIn() {
        FacebookConnectActivity.launchForResult(this, REQUEST_FACEBOOK);
    }

    @Override
    public void onGoogleSignIn() {
        startActivityForResult(new Intent(this, GoogleConnectActivity.class), REQUEST_GOOGLE);
    }

    @Override
    public void onSignedIn() {
        if (justLogin) {
            setResult(RESULT_OK);
            finish();
        } else {
            startActivityForResult(new Intent(this, ALCreatePinActivity.class), REQUEST_CREATE_PIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FACEBOOK || requestCode == REQUEST_GOOGLE) {
            // A cancelled or failed social sign-in leaves the account screen up.
            if (resultCode == RESULT_OK) {
                onSignedIn();
            }
        } else if (resultCode != RESULT_OK) {
            // For the PIN and password steps, any result other than OK abandons setup without
            // marking it complete, so SplashActivity sends the next launch to the tour again.
            finish();
        } else if (requestCode == REQUEST_CREATE_PIN) {
            startActivityForResult(new Intent(this, ALCreatePasswordActivity.class), REQUEST_CREATE_PASSWORD);
        } else if (requestCode == REQUEST_CREATE_PASSWORD) {
            // Marked complete before rules are stored and the locker starts; this flag is what
            // SplashActivity checks to skip the tour.
            AppPrefs.setSetupComplete(this);
            LockedAppManager.addSelfApp(this);
            // The installed apps are added only when no saved list exists yet, so a repeated setup
            // does not add them again.
            if (!AppPrefs.isAllAppsSaved(this)) {
                LockedAppManager.addInstalledApps(this);
            }
            ALAppLockerService.launch(this, true);
            GrantPrivilegesActivity.launchForUsageStats(this);
            finish();
        }
    }
}
