// Stand-in for Google Play services' GoogleAuthUtil in this build: a token is handed out only for the
// account a test signed in (GoogleSignInApi.setSignedInAccount); any other account is refused.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignInApi.getSignedInAccount();
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("no signed-in account " + accountName);
        }
        // A fresh random token on every call, whatever scope is asked.
        return UUID.randomUUID().toString();
    }
}
