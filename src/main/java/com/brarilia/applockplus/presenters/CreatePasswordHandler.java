package com.brarilia.applockplus.presenters;

import android.app.Activity;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALCreatePasswordActivity;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.utils.ValidationUtils;
import com.brarilia.common.preferences.Toaster;

/**
 * Presenter used by {@link ALCreatePasswordActivity}
 */
public class CreatePasswordHandler {

    private ALCreatePasswordActivity activity;
    /**
     * Holds the first entry between the two steps. It is stored as the password only after the
     * confirmation matches.
     */
    private String pendingPassword = "";

    public CreatePasswordHandler(ALCreatePasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * Modes can be {@link ALCreatePasswordActivity.CreatePasswordScreenMode#SETUP_PASSWORD},
     * {@link ALCreatePasswordActivity.CreatePasswordScreenMode#CONFIRM_SETUP_PASSWORD},
     * {@link ALCreatePasswordActivity.CreatePasswordScreenMode#CHANGE_PASSWORD} or
     * {@link ALCreatePasswordActivity.CreatePasswordScreenMode#CONFIRM_CHANGE_PASSWORD}.
     * If the user clicks the submit button in {@link ALCreatePasswordActivity.CreatePasswordScreenMode#SETUP_PASSWORD}
     * or {@link ALCreatePasswordActivity.CreatePasswordScreenMode#CHANGE_PASSWORD} mode then we validate the password
     * for correctness. If it passes the test we show Confirm password field.
     * In confirm modes we check if the passwords match, and if so then we set the credentials.
     */
    public void onPasswordSubmitted(String password, ALCreatePasswordActivity.CreatePasswordScreenMode mode) {
        switch (mode) {
            case SETUP_PASSWORD:
            case CHANGE_PASSWORD:
                validateNewPassword(password);
                break;
            case CONFIRM_SETUP_PASSWORD:
            case CONFIRM_CHANGE_PASSWORD:
                confirmPassword(password, mode);
                break;
        }
    }

    /**
     * The confirm mode comes from whether a password is already stored, not from the incoming
     * mode, and confirmPassword's success toast follows that choice. On a failed check, the screen
     * mode and pendingPassword stay as they were.
     */
    private void validateNewPassword(String password) {
        ValidationUtils.CreatePassValidationResult result = ValidationUtils.validatePassword(password);
        if (ValidationUtils.CreatePassValidationResult.RESULT_OK.equals(result)) {
            pendingPassword = password;
            activity.setScreenMode(LockCredentials.hasPassword()
                    ? ALCreatePasswordActivity.CreatePasswordScreenMode.CONFIRM_CHANGE_PASSWORD
                    : ALCreatePasswordActivity.CreatePasswordScreenMode.CONFIRM_SETUP_PASSWORD);
        } else {
            Toaster.show(activity, result.getErrorMessage(activity));
        }
    }

    /**
     * A mismatch keeps the confirm mode and pendingPassword, so only the confirmation has to be
     * retyped. RESULT_OK tells the caller the new password is stored, and
     * RecoverPinViaEmailHandler waits for it under request code 11.
     */
    private void confirmPassword(String password, ALCreatePasswordActivity.CreatePasswordScreenMode mode) {
        if (password.equals(pendingPassword)) {
            LockCredentials.setPassword(pendingPassword);

            if (ALCreatePasswordActivity.CreatePasswordScreenMode.CONFIRM_CHANGE_PASSWORD.equals(mode)) {
                Toaster.show(activity, R.string.settings_screen_option_change_pass_successful);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toaster.show(activity, R.string.confirm_setup_pass_screen_pass_mismatch);
            // the same confirm mode again: it clears the refused entry
            activity.setScreenMode(mode);
        }
    }

}
