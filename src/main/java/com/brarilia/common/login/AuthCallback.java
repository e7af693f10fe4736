/*
 * Receives an AuthResponseHandler's result: user and subscription on success, or a status code and
 * message on error.
 */
package com.brarilia.common.login;

import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserProfile;

public interface AuthCallback {

    void onSuccess(UserProfile user, Subscription subscriptionState);

    void onError(int statusCode, String errorMessage);
}
