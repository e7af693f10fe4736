/*
 * Sends login, registration and GCM key requests, and answers login-state questions from stored
 * preferences. Every login method builds a payload, targets BackendConfig.ssldUrl plus an
 * endpoint, and queues a JsonRequest that parses a DeviceRequest. The request uses a fresh
 * AuthResponseHandler as both its success and its error listener. The login methods differ only in
 * payload, endpoint and the extra value given to JsonRequest: none for authenticate, 5000 for
 * Facebook, Google and purchase, and the caller's timeout for loginWithToken.
 */
package com.brarilia.common.login;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.certs.JsonRequest;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.backend.model.ProfileModel;
import com.brarilia.common.model.ActivationRequest;
import com.brarilia.common.model.DeviceRequest;
import com.brarilia.common.model.FacebookLoginRequest;
import com.brarilia.common.model.GoogleLoginRequest;
import com.brarilia.common.model.LoginRequest;
import com.brarilia.common.model.WalletPurchaseRequest;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Uses :-
 *
 * 1. authenticate - Used for initial authentication.
 *
 * 2. loginWithToken - Provide support for token authentication.
 *
 * 3. sendRegistrationIdToServer - Send registration id to server.
 *
 */

public class AccountApi {

    private static final String TAG = AccountApi.class.getName();

    /**
     * Login/Register.
     *
     * @param withLogin - true calls auth, false calls register
     */
    public static void authenticate(Context context, String email, String password,
                                    boolean withLogin, AuthCallback callback) {
        AuthResponseHandler responseHandler = new AuthResponseHandler(context, callback);
        LoginRequest payload = new LoginRequest(context, email, password, withLogin);
        // Example: withLogin true posts to auth and false posts to register; the same flag also
        // goes into LoginRequest.
        String url = BackendConfig.ssldUrl + (withLogin ? "auth" : "register");
        JsonRequest<DeviceRequest> request = new JsonRequest<>(url, payload,
                DeviceRequest.class, responseHandler, responseHandler);
        SingletonRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login/Register using Facebook.
     *
     * @param email       Facebook account email.
     * @param accessToken Facebook access token.
     * @throws JSONException
     */
    public static void loginWithFacebook(Context context, String email, String accessToken, JSONObject json, AuthCallback callback) throws JSONException {
        AuthResponseHandler responseHandler = new AuthResponseHandler(context, callback);
        FacebookLoginRequest payload = new FacebookLoginRequest(context, accessToken, email, json);
        String url = BackendConfig.ssldUrl + "loginWithFacebook";
        JsonRequest<DeviceRequest> request = new JsonRequest<>(url, payload,
                DeviceRequest.class, responseHandler, responseHandler, 5000);
        SingletonRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login/Register using Google+.
     *
     * @param email Google account email.
     * @param tokenId Google account token id.
     * @param profile Google account profile.
     */
    public static void loginWithGoogle(Context context, String email, String tokenId, Person profile, AuthCallback callback) {
        // Same flow as loginWithFacebook, including the 5000 value, but with a Google token and
        // profile in the payload.
        AuthResponseHandler responseHandler = new AuthResponseHandler(context, callback);
        GoogleLoginRequest payload = new GoogleLoginRequest(context, email, tokenId, profile);
        String url = BackendConfig.ssldUrl + "loginWithGoogle";
        JsonRequest<DeviceRequest> request = new JsonRequest<>(url, payload,
                DeviceRequest.class, responseHandler, responseHandler, 5000);
        SingletonRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login with a purchase.
     */
    public static void login(Context context, String purchaseToken, String productId, String userEmail, AuthCallback callback) {
        AuthResponseHandler responseHandler = new AuthResponseHandler(context, callback);
        WalletPurchaseRequest payload = new WalletPurchaseRequest(context, purchaseToken, productId, userEmail);
        // Posts to the same "auth" endpoint as authenticate with withLogin true, but with a
        // purchase payload instead of credentials.
        String url = BackendConfig.ssldUrl + "auth";
        JsonRequest<DeviceRequest> request = new JsonRequest<>(url, payload,
                DeviceRequest.class, responseHandler, responseHandler, 5000);
        SingletonRequestQueue.getInstance(context).add(request);
    }

    /**
     * Attempt to login using a token.
     */
    public static void loginWithToken(Context context, String token, AuthCallback callback, int timeout) {
        AuthResponseHandler responseHandler = new AuthResponseHandler(context, callback);
        ActivationRequest payload = new ActivationRequest(context, token, "ckt");
        String url = BackendConfig.ssldUrl + "loginWithToken";
        // timeout is passed straight through, in the argument where the other login methods put
        // 5000; there is no default.
        JsonRequest<DeviceRequest> request = new JsonRequest<>(url, payload,
                DeviceRequest.class, responseHandler, responseHandler, timeout);
        SingletonRequestQueue.getInstance(context).add(request);
    }

    /**
     * Whether the user is registered or anonymous.
     */
    public static boolean isLoggedIn(Context context) {
        // Example: anonymous flag true and registered flag false gives true. Only when both flags
        // are false is the user treated as logged out.
        return isRegistered(context) || isAnonymous(context);
    }

    /**
     * Reads the flag that AuthResponseHandler sets after a response whose user has an email.
     */
    public static boolean isRegistered(Context context) {
        return AppPrefs.isRegistered(context);
    }

    /**
     * Check whether user is anonymous.
     */
    public static boolean isAnonymous(Context context) {
        // AuthResponseHandler sets this from each successful login response; it is true when the
        // response has no user or no email.
        return AppPrefs.isAnonymousUser(context);
    }

    /**
     * Send registration id to server.
     */
    public static void sendRegistrationIdToServer(final Context context, final Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        // When no GCM id is stored, or the user is neither registered nor anonymous, this does
        // nothing and calls neither listener.
        if (!TextUtils.isEmpty(CommonSettings.getGcmId()) && isLoggedIn(context)) {
            ProfileModel payload = new ProfileModel(context);
            String url = BackendConfig.ssldUrl + "updateRegKey";
            // Posts a ProfileModel to the updateRegKey endpoint that WebRequests.updateRegKey also
            // uses, with the same 3 * 1000, 3 and 2.0f values. success is wrapped so the GCM
            // registered flag is set before the caller hears back. success may be null, while
            // error goes to JsonRequest as given.
            JsonRequest<StatusResponse> request = new JsonRequest<>(url, payload, StatusResponse.class,
                    new Response.Listener<StatusResponse>() {
                        @Override
                        public void onResponse(StatusResponse response) {

                            // A reply with a non-success status still reaches success, but leaves
                            // the GCM registered flag unchanged rather than clearing it.
                            if (response.isSuccess()) {
                                AppPrefs.setGcmRegistered(context, true);
                            }

                            if (success != null) {
                                success.onResponse(response);
                            }

                        }
                    }, error, 3 * 1000, 3, 2.0f);
            SingletonRequestQueue.getInstance(context).add(request);
        }
    }

}
