// Stand-in for Facebook Audience Network's AdError in this build.
package com.facebook.ads;

public class AdError {
    /**
     * Carries no error code, unlike Audience Network's AdError.
     */
    public static final AdError NO_FILL = new AdError("No Fill");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
