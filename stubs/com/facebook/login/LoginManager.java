// Stand-in for the Facebook SDK's LoginManager in this build: a login succeeds only with the account a
// test signed in (setSignedInAccount, this stand-in's own), which becomes the current access token;
// otherwise it is cancelled. The callback is told on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static AccessToken signedIn;

    private FacebookCallback<LoginResult> callback;

    public static void setSignedInAccount(AccessToken accessToken) {
        signedIn = accessToken;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is not used; the result goes straight to this callback.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Unlike the SDK, permissions are not checked and no login screen opens.
        final FacebookCallback<LoginResult> callback = this.callback;
        final AccessToken accessToken = signedIn;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken != null) {
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
