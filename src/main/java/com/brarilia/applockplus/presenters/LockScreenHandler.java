package com.brarilia.applockplus.presenters;

import android.app.Activity;
import android.content.Intent;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALLockScreenActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaPassActivity;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.preferences.Toaster;

/**
 * Presenter used by {@link ALLockScreenActivity}
 */
public class LockScreenHandler {

    private ALLockScreenActivity activity;
    private Intent homeIntent;
    private int failedAttempts = 0;
    private boolean forgotPinTriggered = false;

    public LockScreenHandler(ALLockScreenActivity activity) {
        this.activity = activity;
        // Launches the home screen in its own task, which leaves the locked app behind the
        // launcher.
        homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * If the user completed pin recovery via password correctly, the {@link ALLockScreenActivity}
     * can be closed.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        // 5 is the request code used by startPinRecovery. The recovery screen returns RESULT_OK
        // only after a new pin was created, and only then does the lock screen close.
        if (5 == requestCode && Activity.RESULT_OK == resultCode) {
            activity.finish();
        }
    }

    /**
     * Shows enter pin screen mode.
     */
    public void showEnterPinMode() {
        activity.setScreenMode(ALLockScreenActivity.LockScreenMode.ENTER_PIN);
    }

    /**
     * Resets the lock screen activity to default state.
     */
    public void resetLockScreen() {
        // Clearing forgotPinTriggered lets the three-attempt count start over.
        activity.setScreenMode(ALLockScreenActivity.LockScreenMode.ENTER_PIN);
        failedAttempts = 0;
        forgotPinTriggered = false;
    }

    public void goToHomeScreen() {
        activity.startActivity(homeIntent);
    }

    /**
     * Verifies pin and if it passes the test then it unlocks the app and closes the activity.
     */
    public void verifyPin(String pin) {
        // A wrong pin is not handled here, since the caller reports it through onWrongPinEntered.
        // The app is unlocked before the screen closes, and the zero transitions suppress the
        // closing animation.
        if (LockCredentials.checkPin(pin)) {
            LockedAppManager.unlockCurrentApp(activity);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    public void onForgotPinClicked() {
        startPinRecovery();
    }

    /**
     * Shows a toast for the wrong pin and switches to forgot pin mode after 3 failed attempts.
     */
    public void onWrongPinEntered() {
        Toaster.show(activity, R.string.applock_screen_wrong_pin);
        activity.refreshScreen();
        // The short-circuit stops counting once forgot-pin mode is shown. The switch therefore
        // happens once, on the third wrong pin, until resetLockScreen.
        if (!forgotPinTriggered && ++failedAttempts >= 3) {
            activity.setScreenMode(ALLockScreenActivity.LockScreenMode.FORGOT_PIN);
            forgotPinTriggered = true;
        }
    }

    private void startPinRecovery() {
        Intent intent = new Intent(activity, ALRecoverPinViaPassActivity.class);
        activity.startActivityForResult(intent, 5);
    }

}
