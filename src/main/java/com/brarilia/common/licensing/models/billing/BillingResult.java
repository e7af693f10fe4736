package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.licensing.iab.ResponseCodes;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a
 * message (String), available through {@link #getMessage()}.
 */
public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message is replaced by the text for the response code. Otherwise that
        // text is appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.getMessage(response);
        } else {
            this.message = message + " (response: " + ResponseCodes.getMessage(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only response code 0 counts as success. Every other code is a failure.
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
