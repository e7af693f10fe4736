// Stand-in for the Facebook SDK's FacebookAuthorizationException in this build.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
