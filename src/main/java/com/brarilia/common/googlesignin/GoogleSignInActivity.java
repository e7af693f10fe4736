/*
 * Signs a user in with Google, fetches an OAuth token and the Plus person, and hands them to a
 * subclass through onPersonLoaded, or reports onSignInFailed. onCreate builds the progress dialog
 * and an auto-managed GoogleApiClient with the sign-in and Plus APIs, and every onStart tries a
 * silent sign-in. Results of the silent attempt and of the interactive sign-in screen both go
 * through handleSignInResult, which starts ProfileFetchTask on success. That task gets the token
 * off the main thread, then loads the person by account id. The progress dialog is shown when
 * sign-in starts and hidden at each end point and in onPause.
 */
package com.brarilia.common.googlesignin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarilia.common.R;
import com.brarilia.common.activities.BaseActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class GoogleSignInActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private final static String TAG = GoogleSignInActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    private GoogleApiClient apiClient;

    public GoogleSignInActivity() {
        apiClient = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Loading));
        progressDialog.setIndeterminate(true);

        buildApiClient();
    }

    /**
     * Runs from onCreate, so getServerClientId must already return a usable id then; an id failing
     * isValidClientId stops the activity with a RuntimeException. The same id is used for the ID
     * token and the server auth code, and false does not force a code for a refresh token.
     */
    private void buildApiClient() {
        final String serverClientId = getServerClientId();
        if (!isValidClientId(serverClientId)) {
            throw new RuntimeException("Google server client id invalid!");
        }

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .requestServerAuthCode(serverClientId, false)
                .build();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // sends unresolved connection errors to onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .addApi(Plus.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the activity repeats the silent sign-in.
        showProgress();
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(getApiClient());

        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            handleSignInResult(opr.get());
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently and get the
            // status code to their current signin status.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 112 is the request code startSignIn passes; other codes are left to the base class.
        if (requestCode == 112) {
            // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...)
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(googleSignInResult);
        }
    }

    /**
     * Success starts the background fetch with the account; SIGN_IN_REQUIRED, as from a silent
     * attempt with no stored sign-in, opens the interactive screen whose result comes back here
     * through onActivityResult; any other status reports failure.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        hideProgress();

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            //call a background task to retrieve the token for user
            new ProfileFetchTask(this).execute(acct);
        } else if (result.getStatus().getStatusCode() == ConnectionResult.SIGN_IN_REQUIRED) {
            startSignIn();
        } else {
            onSignInFailed();
        }
    }

    /**
     * A null or empty id counts as valid; a non-empty id is valid only if, after trimming, it ends
     * with the suffix, so " x.apps.googleusercontent.com " passes and "x.example" fails.
     */
    private boolean isValidClientId(String clientId) {
        boolean isValid = true;
        final String API_SUFFIX = ".apps.googleusercontent.com";

        if (!TextUtils.isEmpty(clientId) && !clientId.trim().endsWith(API_SUFFIX)) {
            isValid = false;
        }

        return isValid;
    }

    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getApiClient());
        startActivityForResult(signInIntent, 112);
    }

    protected abstract void onSignInFailed();

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        hideProgress();
        onSignInFailed();
    }

    protected abstract String getServerClientId();

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // The null check covers calls made before onCreate has built the dialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    private GoogleApiClient getApiClient() {
        return apiClient;
    }

    protected abstract void onPersonLoaded(final Person user, final String email, final String token);

    /**
     * Static with a weak reference so the pending task does not keep a finished activity alive;
     * the application context is kept for getToken on the background thread.
     */
    private static class ProfileFetchTask extends AsyncTask<GoogleSignInAccount, Void, String> {

        private final WeakReference<GoogleSignInActivity> activityRef;
        private Context appContext;
        /**
         * Set in doInBackground and read in the later callbacks, so the id and email used match
         * the account passed to execute.
         */
        private GoogleSignInAccount account;

        public ProfileFetchTask(GoogleSignInActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.appContext = activity.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GoogleSignInActivity activity = activityRef.get();
            if (activity != null) activity.showProgress();
        }

        @Override
        protected String doInBackground(GoogleSignInAccount... params) {
            account = params[0];
            String token = null;
            try {
                // Only the first account argument is used; getToken blocks, which is why it runs
                // in doInBackground, and the scope asks for profile and email.
                token = GoogleAuthUtil.getToken(appContext, account.getEmail(), "oauth2:profile email");
            } catch (GoogleAuthException | IOException e) {
                // token stays null and the sign-in is reported as failed
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            onTokenFetched(token);
        }

        /**
         * If the activity is gone the result is dropped with no callback. A null token reports
         * failure; otherwise the person with the account id loads asynchronously and the first
         * entry goes on with the account email and token.
         */
        protected void onTokenFetched(final String token) {
            final GoogleSignInActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.hideProgress();
                if (token == null) {
                    activity.onSignInFailed();
                } else {
                    Plus.PeopleApi.load(activity.getApiClient(), account.getId()).setResultCallback(
                            new ResultCallback<People.LoadPeopleResult>() {
                                @Override
                                public void onResult(final People.LoadPeopleResult people) {
                                    PersonBuffer personBuffer = people.getPersonBuffer();
                                    if (personBuffer != null && personBuffer.getCount() > 0) {
                                        final Person user = personBuffer.get(0);
                                        activity.onPersonLoaded(user, account.getEmail(), token);
                                        // The buffer is released after onPersonLoaded returns, and
                                        // on the empty branch as well.
                                        personBuffer.release();
                                    } else {
                                        if (personBuffer != null) {
                                            personBuffer.release();
                                        }
                                        activity.onSignInFailed();
                                    }
                                }
                            });
                }
            }
        }
    }
}
