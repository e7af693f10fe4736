/*
 * Shows a loader while a Facebook connect or share runs through FacebookShareActivity. On the
 * login path, onUserInfo passes the email and access token to AccountApi, with this activity as
 * the callback. On success, an avatar is rebuilt from the profile if none is stored. Every ending
 * hides the loader, sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.brarilia.applockplus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.services.GcmRegistrationIntentService;
import com.brarilia.common.login.AccountApi;
import com.brarilia.common.login.AuthCallback;
import com.brarilia.common.facebook.FacebookShareActivity;
import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.model.UserProfile;
import com.brarilia.common.preferences.ProgressDialogHelper;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectActivity extends FacebookShareActivity implements
        AuthCallback {
    private static final String TAG = FacebookConnectActivity.class.getSimpleName();

    /**
     * Created in onCreate before any callback can run, since every finishing path calls
     * hideProgress on it.
     */
    private ProgressDialogHelper loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_loader_view);
        loader = new ProgressDialogHelper(this);
        loader.showProgress(getString(R.string.connecting_with_facebook));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loader != null) {
            // The dialog is hidden whenever the screen leaves the foreground.
            loader.hideProgress();
        }
    }

    @Override
    public void onLoginCancel() {
        finishCancelled();
    }

    @Override
    public void onLoginFailed() {
        finishWithError();
    }

    @Override
    protected void onUserInfo(String accessToken, JSONObject jsonObject) {
        try {
            // A user object without an "email" field throws JSONException and ends as an error.
            AccountApi.loginWithFacebook(this, jsonObject.getString("email"), accessToken, jsonObject, this);
        } catch (JSONException e) {
            finishWithError();
        }
    }

    @Override
    protected void onShareResult(boolean success) {
        Toast.makeText(
                this,
                success ? getString(R.string.post_to_facebook_success_message)
                        : getString(R.string.post_to_facebook_error_message),
                Toast.LENGTH_LONG).show();
        // A share ends with a toast naming the outcome and RESULT_OK only on success.
        loader.hideProgress();
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onShareError() {
        finishWithError();
    }

    @Override
    protected void onShareCancel() {
        finishCancelled();
    }

    private void finishWithError() {
        // Unlike finishCancelled, an error also shows a short toast.
        Toast.makeText(this, getString(R.string.fbc_request_error),
                Toast.LENGTH_SHORT).show();
        loader.hideProgress();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishCancelled() {
        loader.hideProgress();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSuccess(UserProfile userProfile, Subscription subscription) {
        // no stored avatar: rebuild it from the received profile
        if (UserAvatar.loadStored() == null) {
            // With no stored avatar and no profile there is nothing to rebuild, so the login
            // counts as failed.
            if (userProfile == null) {
                Crashlytics.log("user profile is null and received user is also null (facebook)");
                finishWithError();
                return;
            } else {
                try {
                    Crashlytics.log(String.format("user profile is null try to recreate the profile (facebook - %s)", new Gson().toJson(userProfile)));
                    UserAvatar userAvatar = new UserAvatar();
                    userAvatar.setFirstName(userProfile.getFirstName())
                            .setLastName(userProfile.getLastName())
                            .setEmail(userProfile.getEmail());
                    // The avatar is built from the profile's first name, last name and email, then
                    // saved before GCM registration starts.
                    userAvatar.generateInitialsAvatar(getBaseActivity());
                    userAvatar.save();

                    startService(new Intent(getBaseActivity(), GcmRegistrationIntentService.class));
                } catch (Exception ex) {
                    // don't throw exception
                }
            }
        }
        // Reached also when the rebuild threw, so a failed avatar rebuild still gives RESULT_OK.
        loader.hideProgress();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onError(int errorType, String message) {
        finishWithError();
    }

    public static void launchForResult(Activity activity, int requestCode) {
        Intent facebookConnectIntent = new Intent(activity, FacebookConnectActivity.class);
        // share_action false, unlike launchShare; the result comes back to the caller under
        // requestCode.
        facebookConnectIntent.putExtra("share_action", false);
        activity.startActivityForResult(facebookConnectIntent, requestCode);
    }


    public static void launchShare(Context ctx, String title, String description) {
        Intent intent = new Intent(ctx, FacebookConnectActivity.class);
        intent.putExtra("content_extra", description);
        intent.putExtra("title_extra", title);
        // The shared link is the app's play_url string resource.
        intent.putExtra("url_extra", ctx.getString(R.string.play_url));
        intent.putExtra("share_action", true);
        ctx.startActivity(intent);
    }
}
