// Stand-in for the Facebook SDK's AccessToken in this build. A test makes one with the Graph "me" object
// of its user (this stand-in's own constructor) and signs it in with LoginManager.setSignedInAccount.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    final JSONObject user;

    public AccessToken(String token, JSONObject user) {
        this.token = token;
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept only in memory, and AccessTokenTracker is not told, unlike the Facebook SDK.
        current = accessToken;
    }
}
