package com.brarilia.applockplus.presenters;

import android.app.Activity;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALCreatePinActivity;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.utils.ValidationUtils;
import com.brarilia.common.preferences.Toaster;

/**
 * Presenter used by {@link com.brarilia.applockplus.activities.ALCreatePinActivity}
 */
public class CreatePinHandler {

    private ALCreatePinActivity activity;
    /**
     * Holds the first entry between the two steps. It is stored as the pin only after the
     * confirmation matches.
     */
    private String pendingPin = "";

    public CreatePinHandler(ALCreatePinActivity activity) {
        this.activity = activity;
    }

    /**
     * Modes can be {@link ALCreatePinActivity.CreatePinScreenMode#SETUP_PIN},
     * {@link ALCreatePinActivity.CreatePinScreenMode#CONFIRM_SETUP_PIN},
     * {@link ALCreatePinActivity.CreatePinScreenMode#CHANGE_PIN} or
     * {@link ALCreatePinActivity.CreatePinScreenMode#CONFIRM_CHANGE_PIN}.
     * If the user clicks the submit button in {@link ALCreatePinActivity.CreatePinScreenMode#SETUP_PIN}
     * or {@link ALCreatePinActivity.CreatePinScreenMode#CHANGE_PIN} mode then we validate the pin
     * for correctness. If it passes the test we show Confirm pin field.
     * In confirm modes we check if the pins match, and if so then we set the credentials.
     */
    public void onPinSubmitted(String pin, ALCreatePinActivity.CreatePinScreenMode mode) {
        switch (mode) {
            case SETUP_PIN:
            case CHANGE_PIN:
                validateNewPin(pin);
                break;
            case CONFIRM_SETUP_PIN:
            case CONFIRM_CHANGE_PIN:
                confirmPin(pin, mode);
                break;
        }
    }

    /**
     * The confirm mode comes from whether a pin is already stored, not from the incoming mode. On
     * a failed check, the screen mode and pendingPin stay as they were.
     */
    private void validateNewPin(String pin) {
        ValidationUtils.CreatePinValidationResult result = ValidationUtils.validatePin(pin);
        if (ValidationUtils.CreatePinValidationResult.RESULT_OK.equals(result)) {
            pendingPin = pin;
            activity.setScreenMode(LockCredentials.hasPin()
                    ? ALCreatePinActivity.CreatePinScreenMode.CONFIRM_CHANGE_PIN
                    : ALCreatePinActivity.CreatePinScreenMode.CONFIRM_SETUP_PIN);
        } else {
            Toaster.show(activity, result.getErrorMessage(activity));
        }
    }

    /**
     * A mismatch keeps the confirm mode and pendingPin, so only the confirmation has to be
     * retyped. Both recovery handlers start this screen with request code 10 and act only on
     * RESULT_OK.
     */
    private void confirmPin(String pin, ALCreatePinActivity.CreatePinScreenMode mode) {
        if (pin.equals(pendingPin)) {
            LockCredentials.setPin(pendingPin);

            if (ALCreatePinActivity.CreatePinScreenMode.CONFIRM_CHANGE_PIN.equals(mode)) {
                Toaster.show(activity, R.string.settings_screen_option_change_pin_successful);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toaster.show(activity, R.string.confirm_setup_pin_screen_pin_mismatch);
            // the same confirm mode again: it clears the refused entry
            activity.setScreenMode(mode);
        }
    }
}
