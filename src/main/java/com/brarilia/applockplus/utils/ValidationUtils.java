/*
 * Checks a new PIN and a recovery password against length rules, and checks that the PIN parses as
 * an integer. The results are enums that turn themselves into localized messages using the same
 * bounds.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import com.brarilia.applockplus.R;

public class ValidationUtils {

    /**
     * pin must be non-null. Length is checked first, so "123" and "abc" are both too short; four
     * to eight characters are then parsed, so "12a4" fails as non-numeric. Integer.parseInt
     * accepts a leading sign, so "-123" passes, and eight digits, at most 99999999, always fit in
     * an int.
     */
    public static CreatePinValidationResult validatePin(String pin) {
        CreatePinValidationResult result = CreatePinValidationResult.RESULT_OK;
        int length = pin.length();

        if (length < 4) {
            result = CreatePinValidationResult.RESULT_ERROR_PIN_TOO_SHORT;
        } else if (length > 8) {
            result = CreatePinValidationResult.RESULT_ERROR_PIN_TOO_LONG;
        } else {
            try {
                Integer.parseInt(pin);
            } catch (NumberFormatException nfe) {
                result = CreatePinValidationResult.RESULT_ERROR_PIN_NOT_NUMBER;
            }
        }

        return result;
    }

    /**
     * Only the length is checked, six to eighteen characters inclusive, not the content; a null
     * password throws.
     */
    public static CreatePassValidationResult validatePassword(String password) {
        CreatePassValidationResult result = CreatePassValidationResult.RESULT_OK;
        int length = password.length();

        if (length < 6) {
            result = CreatePassValidationResult.RESULT_ERROR_PASS_TOO_SHORT;
        } else if (length > 18) {
            result = CreatePassValidationResult.RESULT_ERROR_PASS_TOO_LONG;
        }

        return result;
    }

    public enum CreatePinValidationResult {
        RESULT_OK,
        RESULT_ERROR_PIN_TOO_SHORT,
        RESULT_ERROR_PIN_TOO_LONG,
        RESULT_ERROR_PIN_NOT_NUMBER,;

        /**
         * The formatted numbers, 4 and 8, mirror the bounds in validatePin and have to change
         * together with them.
         */
        public String getErrorMessage(Context context) {
            String message;
            switch (this) {
                case RESULT_ERROR_PIN_TOO_SHORT:
                    message = String.format(
                            context.getString(R.string.setup_pin_screen_min_pin_length),
                            4);
                    break;
                case RESULT_ERROR_PIN_TOO_LONG:
                    message = String.format(
                            context.getString(R.string.setup_pin_screen_max_pin_length),
                            8);
                    break;
                case RESULT_ERROR_PIN_NOT_NUMBER:
                    message = context.getString(R.string.setup_pin_screen_error_numeric);
                    break;
                // RESULT_OK yields an empty string rather than null.
                case RESULT_OK:
                default:
                    message = "";
                    break;
            }

            return message;
        }
    }

    public enum CreatePassValidationResult {
        RESULT_OK,
        RESULT_ERROR_PASS_TOO_SHORT,
        RESULT_ERROR_PASS_TOO_LONG;

        /**
         * The formatted bounds, 6 and 18, mirror validatePassword in the same way.
         */
        public String getErrorMessage(Context context) {
            String message;
            switch (this) {
                case RESULT_ERROR_PASS_TOO_SHORT:
                    message = String.format(context.getString(
                            R.string.setup_recovery_pass_screen_min_pass_length),
                                            6);
                    break;
                case RESULT_ERROR_PASS_TOO_LONG:
                    message = String.format(context.getString(
                            R.string.setup_recovery_pass_screen_max_pass_length),
                                            18);
                    break;
                case RESULT_OK:
                default:
                    message = "";
                    break;
            }

            return message;
        }
    }
}
