/*
 * Lists what a sign-in screen offers: field errors, failure, loading and social sign-in entry
 * points.
 */
package com.brarilia.applockplus.auth;

public interface AuthView {
    void showEmailError(String message);
    void showPasswordError(String message);
    void showFailure(String message);
    void showLoading();
    void onGoogleSignIn();
    void onFacebookSignIn();
}
