/*
 * Runs a Facebook login and then either fetches the user's profile or shares a link, reporting
 * each outcome to a subclass through abstract callbacks. onCreate builds one CallbackManager that
 * both LoginManager and the ShareDialog register with, and onActivityResult forwards results into
 * it, so login and dialog callbacks fire only after that forwarding. Intent extras supply the
 * share text, title and URL, and the shareAfterLogin flag that picks the branch taken after login
 * in both startLogin and the login callback. On a fresh start onCreate calls startLogin, which
 * skips the login screen when a current access token already exists.
 */
package com.brarilia.common.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brarilia.common.activities.BaseActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookShareActivity extends BaseActivity {

    private static String TAG = FacebookShareActivity.class.getSimpleName();
    private CallbackManager callbackManager;

    private String contentText;
    private String shareTitle;
    private String shareUrl;

    private ShareDialog shareDialog;
    private boolean shareAfterLogin = false;
    private boolean canShowShareDialog;

    /**
     * Used by both the dialog and ShareApi.share; when the dialog could be shown, a null result is
     * reported as not completed, while on the direct API path every success is reported as
     * completed.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            onShareCancel();
        }

        @Override
        public void onError(FacebookException error) {
            onShareError();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if (canShowShareDialog) {
                if (result != null) {
                    onShareResult(true);
                } else {
                    onShareResult(false);
                }
            } else {
                onShareResult(true);
            }
        }
    };

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Must exist before the login and share callbacks below register with it, and before
        // onActivityResult forwards into it.
        callbackManager = CallbackManager.Factory.create();

        // create the profile and access token trackers
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(final Profile oldProfile, final Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
            }
        };

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                }
            }
        };

        // after a successful login either the profile is requested or the link is shared
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A login started from the share flow shares at once; otherwise the profile is
                // requested with the token the SDK now holds.
                if (!shareAfterLogin) {
                    requestProfile(AccessToken.getCurrentAccessToken());
                } else {
                    shareLink();
                }

            }

            @Override
            public void onCancel() {
                onLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                onLoginFailed();
            }
        });

        // The dialog reports through the same shareCallback as ShareApi, so subclasses get one set
        // of share callbacks for both paths.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        accessTokenTracker.startTracking();
        profileTracker.startTracking();

        // Each extra is optional and a missing key leaves its field null or false; performShare
        // formats content_extra with url_extra, so both are expected when sharing.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("content_extra")) {
                contentText = extras.getString("content_extra");
            }

            if (extras.containsKey("title_extra")) {
                shareTitle = extras.getString("title_extra");
            }

            if (extras.containsKey("url_extra")) {
                shareUrl = extras.getString("url_extra");
            }

            if (extras.containsKey("share_action")) {
                shareAfterLogin = extras.getBoolean("share_action");
            }
        }

        // Login starts only on the first creation; after recreation with saved state the flow is
        // not started again, avoiding a second login prompt.
        final boolean firstTime = savedInstanceState == null;
        if (firstTime) {
            startLogin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_started_automatically", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileTracker.stopTracking();
        accessTokenTracker.stopTracking();
    }

    /**
     * Protected so a subclass can restart the flow. With a token the branch mirrors the login
     * callback; without one LoginManager opens login for profile, email and birthday read
     * permissions, and the result returns through onActivityResult.
     */
    protected void startLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            if (shareAfterLogin) {
                shareLink();
            } else {
                requestProfile(accessToken);
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
        }
    }

    /**
     * Asks the Graph API for the current user with id, names, email and birthday; the callback
     * runs asynchronously. A null response object or a missing email field ends in onLoginFailed
     * instead of onUserInfo, which receives the current token string with the object.
     */
    private void requestProfile(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            final String email = object == null ? null : object.getString("email");
                            if (email != null) {
                                onUserInfo(AccessToken.getCurrentAccessToken().getToken(), object);
                            } else {
                                onLoginFailed();
                            }

                        } catch (JSONException exception) {
                            onLoginFailed();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    protected abstract void onLoginCancel();

    protected abstract void onLoginFailed();

    protected abstract void onUserInfo(String token, JSONObject user);


    protected abstract void onShareError();

    protected abstract void onShareCancel();

    protected abstract void onShareResult(boolean completed);

    /**
     * Records whether the native dialog can show link content, then sets shareAfterLogin so a
     * later login callback shares rather than fetching the profile.
     */
    public void shareLink() {
        canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        shareAfterLogin = true;
        performShare();
    }

    private void performShare() {
        // contentText is the format string and shareUrl its only argument, so a %s in the text is
        // replaced by the URL.
        String formattedContent = String.format(contentText, shareUrl);
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentTitle(shareTitle).setContentDescription(formattedContent).setContentUrl(Uri.parse(shareUrl)).build();

        // Without the dialog, sharing goes through ShareApi only when a current profile exists; if
        // neither holds, nothing is shared and no share callback fires.
        if (canShowShareDialog) {
            shareDialog.show(shareLinkContent);
        } else if (profile != null) {
            ShareApi.share(shareLinkContent, shareCallback);
        }
    }
}
