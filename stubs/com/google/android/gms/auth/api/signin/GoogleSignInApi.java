// Stand-in for Google sign-in (GoogleSignInApi) in this build: an account is signed in only when a test
// sets one (setSignedInAccount, this stand-in's own). Without one, silent sign-in answers "sign-in
// required" (4) and the interactive sign-in, whatever its activity result, answers "cancelled" (12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static GoogleSignInAccount signedIn;

    /**
     * Static, so every GoogleSignInApi and GoogleAuthUtil see one account until a test changes it.
     */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        signedIn = account;
    }

    public static GoogleSignInAccount getSignedInAccount() {
        return signedIn;
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(signedIn != null
                ? new GoogleSignInResult(signedIn, Status.RESULT_SUCCESS)
                : new GoogleSignInResult(null, new Status(4, "SIGN_IN_REQUIRED")));
    }

    /** An intent nothing in this build answers; the caller's activity result brings the outcome. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return signedIn != null
                ? new GoogleSignInResult(signedIn, Status.RESULT_SUCCESS)
                : new GoogleSignInResult(null, new Status(12501, "SIGN_IN_CANCELLED"));
    }
}
