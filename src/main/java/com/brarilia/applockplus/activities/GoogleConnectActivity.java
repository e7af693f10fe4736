/*
 * Signs the user in with Google, then logs in to the account service with the resulting email and
 * token. The parent activity runs the sign-in and calls back onPersonLoaded or onSignInFailed.
 * This activity is also passed as the AuthCallback, so the account service's answer comes back in
 * onSuccess or onError. Every path ends the activity with RESULT_OK or RESULT_CANCELED and hides
 * the progress dialog.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.services.GcmRegistrationIntentService;
import com.brarilia.common.login.AccountApi;
import com.brarilia.common.login.AuthCallback;
import com.brarilia.common.googlesignin.GoogleSignInActivity;
import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.model.UserProfile;
import com.brarilia.common.preferences.ProgressDialogHelper;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

/**
 * We use this activity to log in the user through the web service and to receive
 * all the user's account details.
 */
public class GoogleConnectActivity extends GoogleSignInActivity implements AuthCallback {

    private static final String TAG = GoogleConnectActivity.class.getSimpleName();
    /**
     * Created in onCreate and shown from onPersonLoaded until the login result arrives.
     */
    private ProgressDialogHelper loader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_loader_view);
        loader = new ProgressDialogHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loader != null) {
            loader.hideProgress();
        }
    }

    /**
     * The parent uses this client id to request the token passed on in onPersonLoaded.
     */
    @Override
    protected String getServerClientId() {
        return getString(R.string.google_server_client_id);
    }

    /**
     * Shared by the sign-in failure and login error paths: toast, hide progress, return
     * RESULT_CANCELED.
     */
    private void finishWithError() {
        Toast.makeText(this, getString(R.string.gpc_request_error), Toast.LENGTH_SHORT).show();
        loader.hideProgress();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSignInFailed() {
        finishWithError();
    }

    @Override
    protected void onPersonLoaded(com.google.android.gms.plus.model.people.Person person, String email, String token) {
        // The progress stays until onSuccess or onError, since this activity is passed as the
        // callback.
        loader.showProgress(getString(R.string.connecting_with_google));

        AccountApi.loginWithGoogle(this, email, token, person, this);
    }

    @Override
    public void onSuccess(UserProfile userProfile, Subscription subscription) {
        // A stored avatar means local user data already exists, so the profile is not used and the
        // result is RESULT_OK straight away.
        UserAvatar userAvatar = UserAvatar.loadStored();

        // nothing stored locally
        if (userAvatar == null) {
            if (userProfile == null) {
                Crashlytics.log("user profile is null and received user is also null (google)");
                finishWithError();
                return;
            } else {
                try {
                    Crashlytics.log(String.format("user profile is null try to recreate the profile (google - %s)",
                            new Gson().toJson(userProfile)));

                    //rebuild the initials avatar
                    UserAvatar newAvatar = new UserAvatar();
                    newAvatar.setFirstName(userProfile.getFirstName())
                            .setLastName(userProfile.getLastName())
                            .setEmail(userProfile.getEmail());
                    newAvatar.generateInitialsAvatar(getBaseActivity());
                    newAvatar.save();

                    startService(new Intent(getBaseActivity(), GcmRegistrationIntentService.class));
                } catch (Exception e) {
                }
            }
        }

        loader.hideProgress();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(int errorCode, String message) {
        finishWithError();
    }
}
