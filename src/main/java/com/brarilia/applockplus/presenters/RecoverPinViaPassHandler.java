/*
 * Handles pin recovery through the account password, with a fallback to an emailed reset code. A
 * correct password opens the pin creation screen in change mode, and its result decides whether
 * the locked app is unlocked before this screen closes. Wrong passwords are counted, and after
 * enough of them the screen switches to forgot-password mode. From there onForgotPasswordClicked
 * asks the server for a reset code and, on success or on status 910, replaces this screen with the
 * email recovery screen.
 */
package com.brarilia.applockplus.presenters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALCreatePinActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaPassActivity;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.web.WebRequests;
import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.dialogs.NetworkDialogs;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.brarilia.common.preferences.Toaster;

/**
 * Presenter used by {@link ALRecoverPinViaPassActivity}
 */
public class RecoverPinViaPassHandler implements Response.ErrorListener, Response.Listener<StatusResponse> {

    private ALRecoverPinViaPassActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Counts wrong passwords reported through onWrongPassword; it only ever grows, and stops at 3.
     */
    private int failedAttempts = 0;

    public RecoverPinViaPassHandler(ALRecoverPinViaPassActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.activity.getString(R.string.Loading));
    }

    /**
     * Closes the activity and unlocks the app if the pin was changed successfully.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (10 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                LockedAppManager.unlockCurrentApp(activity);
                // Passing RESULT_OK back lets LockScreenHandler, which started this screen with
                // request code 5, close the lock screen too.
                activity.setResult(Activity.RESULT_OK);
            }
            // This screen closes whether or not the new pin was set.
            activity.finish();
        }
    }

    /**
     * Shows the enter password screen mode.
     */
    public void showPasswordEntry() {
        activity.setScreenMode(ALRecoverPinViaPassActivity.RecoverPinViaPassScreenMode.ENTER_PASSWORD);
    }

    public void verifyPassword(String password) {
        // Nothing happens here for a wrong password.
        if (LockCredentials.checkPassword(password)) {
            startCreatePin();
        }
    }

    private void startCreatePin() {
        Intent intent = new Intent(activity, ALCreatePinActivity.class);
        intent.putExtra("extra_create_pin_screen_mode", ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN);
        activity.startActivityForResult(intent, 10);
    }

    private void startRecoverViaEmail() {
        Intent intent = new Intent(activity, ALRecoverPinViaEmailActivity.class);
        // Started without a result, so callers finish this screen right after and the email flow
        // continues on its own.
        activity.startActivity(intent);
    }

    public void onForgotPasswordClicked() {
        if (ConnectivityUtils.isNetworkConnected(activity)) {
            requestResetCode();
        } else {
            NetworkDialogs.showEnableNetworkPrompt(activity);
        }
    }

    private void requestResetCode() {
        showProgress();
        // This handler is passed as both listeners, so the reply returns through onResponse or
        // onErrorResponse.
        WebRequests.generateResetPinCode(activity, this, this);
    }

    @Override
    public void onResponse(StatusResponse statusResponse) {
        onResetSucceeded(statusResponse);
    }

    public void onResetSucceeded(StatusResponse statusResponse) {
        hideProgress();
        startRecoverViaEmail();
        // Finishing after the launch removes this screen from the back stack, so leaving the email
        // screen does not return here.
        activity.finish();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        hideProgress();
        // No HTTP response gives code 0, which takes the generic error branch.
        int errorCode = volleyError.networkResponse == null
                ? 0
                : volleyError.networkResponse.statusCode;

        switch (errorCode) {
            // Status 910 also leads on to email recovery, just as a successful reply does.
            case 910: {
                startRecoverViaEmail();
                activity.finish();
                break;
            }
            default: {
                BrariliaDialog dialog = new BrariliaDialog.Builder(activity)
                        .setTitle(R.string.web_error_unknown_error)
                        .setMessage(R.string.backend_unknown_error)
                        .create();
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(dialog, null);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            }
        }
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void onWrongPassword() {
        Toaster.show(activity, R.string.recover_pin_via_pass_screen_wrong_pass);
        activity.refreshScreen();
        // Wrong passwords one to three only raise the count from 0 to 3; the fourth and every
        // later one switches to forgot-password mode.
        if (failedAttempts < 3) {
            failedAttempts++;
        } else {
            activity.setScreenMode(ALRecoverPinViaPassActivity.RecoverPinViaPassScreenMode.FORGOT_PASSWORD);
        }
    }

}
