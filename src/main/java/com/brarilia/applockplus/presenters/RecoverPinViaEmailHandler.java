/*
 * Drives pin recovery with a reset code sent by email: the server checks the code, then the user
 * sets a new pin and after that a new password. onResetCodeSubmitted checks connectivity, shows a
 * progress dialog and sends the request, with this handler serving as both callbacks. onResponse
 * launches the pin screen and onActivityResult chains it to the password screen, while
 * onErrorResponse shows a dialog chosen by HTTP status. The activity must forward its results to
 * onActivityResult for the two steps to connect.
 */
package com.brarilia.applockplus.presenters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALCreatePasswordActivity;
import com.brarilia.applockplus.activities.ALCreatePinActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.web.WebRequests;
import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.dialogs.NetworkDialogs;
import com.brarilia.common.preferences.ConnectivityUtils;

/**
 * Presenter used by {@link com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity}
 */
public class RecoverPinViaEmailHandler implements Response.ErrorListener, Response.Listener<StatusResponse> {

    private ProgressDialog progressDialog;
    private ALRecoverPinViaEmailActivity activity;

    /**
     * Locking is suspended from here on, and this handler lifts it in onCancel and when the pin or
     * password step closes the screen. The progress dialog cannot be cancelled, so only
     * hideProgress closes it.
     */
    public RecoverPinViaEmailHandler(ALRecoverPinViaEmailActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.activity.getString(R.string.backend_validating_with_server));
        LockedAppManager.setSuspended(true);
    }

    /**
     * The flow is: reset code accepted, then create pin (10), then create password (11). A
     * cancelled pin step closes the screen. The password step closes it either way, unlocking only
     * on RESULT_OK. Locking resumes whenever the screen closes.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (10 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                startCreatePassword();
            } else {
                LockedAppManager.setSuspended(false);
                activity.finish();
            }
        } else if (11 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                LockedAppManager.unlockCurrentApp(activity);
            }
            LockedAppManager.setSuspended(false);
            activity.finish();
        }
    }

    /**
     * Sends the user to the launcher; unlike onCancel, it neither finishes this screen nor resumes
     * locking.
     */
    public void goToHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(startMain);
    }

    public void onCancel() {
        LockedAppManager.setSuspended(false);
        activity.finish();
    }

    public void onResetCodeSubmitted(String resetCode) {
        // Without a connection no request is sent, and the user is prompted to enable networking
        // instead.
        if (ConnectivityUtils.isNetworkConnected(activity)) {
            sendResetRequest(resetCode);
        } else {
            NetworkDialogs.showEnableNetworkPrompt(activity);
        }
    }

    private void sendResetRequest(String resetCode) {
        showProgress();
        // This handler is passed as both the success and the error listener, so the outcome
        // returns through onResponse or onErrorResponse.
        WebRequests.validateResetPinCode(activity, resetCode, this, this);
    }

    @Override
    public void onResponse(StatusResponse statusResponse) {
        onResetSucceeded(statusResponse);
    }

    /**
     * The status response is not inspected: any successful reply counts as an accepted code and
     * moves on to pin creation.
     */
    public void onResetSucceeded(StatusResponse statusResponse) {
        hideProgress();
        startCreatePin();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        hideProgress();
        activity.refreshScreen();
        // A failure without an HTTP response, such as a timeout, yields code 0 and so falls
        // through to the generic error below.
        int errorCode =
                volleyError.networkResponse == null
                        ? 0
                        : volleyError.networkResponse.statusCode;
        switch (errorCode) {
            // 911 gets the wrong-code message and 915 the expired-code message, both under the
            // unlock-failed title.
            case 911: {
                showErrorDialog(R.string.recover_pin_via_email_screen_unlock_failed,
                        R.string.recover_pin_via_email_screen_wrong_reset_code);
                break;
            }
            case 915: {
                showErrorDialog(R.string.recover_pin_via_email_screen_unlock_failed,
                        R.string.recover_pin_via_email_screen_reset_code_expired);
                break;
            }
            default: {
                showErrorDialog(R.string.web_error_unknown_error,
                        R.string.backend_unknown_error);
                break;
            }
        }
    }

    private void showErrorDialog(int title, int message) {
        BrariliaDialog newFragment = new BrariliaDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .create();
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(newFragment, null);
        // commitAllowingStateLoss lets the dialog be added even when the network callback arrives
        // after the activity saved its state, though then the dialog may not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void hideProgress() {
        // Only a showing dialog is dismissed, so a callback that arrives after it has closed does
        // nothing here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startCreatePin() {
        Intent toCreatePin = new Intent(activity, ALCreatePinActivity.class);
        // CHANGE_PIN mode has the pin screen ask for a new pin and then confirm it; its result
        // returns with request code 10.
        toCreatePin.putExtra("extra_create_pin_screen_mode", ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN);
        activity.startActivityForResult(toCreatePin, 10);
    }

    private void startCreatePassword() {
        Intent toCreatePassword = new Intent(activity, ALCreatePasswordActivity.class);
        toCreatePassword.putExtra("extra_create_pass_screen_mode", ALCreatePasswordActivity.CreatePasswordScreenMode.CHANGE_PASSWORD);
        // Request code 11 sends the result to the password branch of onActivityResult.
        activity.startActivityForResult(toCreatePassword, 11);
    }
}
