/*
 * Drives an email sign-up and sign-in screen. The host activity must implement AuthListener and is
 * captured on attach; the views are bound when the layout is inflated. The continue button or the
 * keyboard's done action runs submit, which validates, then calls AccountApi.authenticate with
 * this fragment as the callback. A first attempt sends a generated password, and error code 923
 * switches to existing-account mode so the next submit sends the typed one. Results arrive in
 * onSuccess and onError, and an offline failure is deferred through pendingError and the EventBus,
 * which is registered only between onStart and onStop.
 */
package com.brarilia.applockplus.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.services.GcmRegistrationIntentService;
import com.brarilia.applockplus.state.NetworkErrorEvent;
import com.brarilia.applockplus.utils.EmailAccountUtils;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.ErrorCodeDescriptionMapper;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.dialogs.NetworkDialogs;
import com.brarilia.common.login.AccountApi;
import com.brarilia.common.login.AuthCallback;
import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.model.UserProfile;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.brarilia.common.preferences.Digests;
import com.brarilia.common.preferences.ProgressDialogHelper;
import com.brarilia.common.preferences.UrlBuilder;
import com.brarilia.common.preferences.filename.EmailValidator;
import com.brarilia.common.filename.FilenameSanitizer;
import com.crashlytics.android.Crashlytics;

import java.security.SecureRandom;

import de.greenrobot.event.EventBus;

public class AuthFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener, AuthCallback {

    public static final String TAG = AuthFragment.class.getSimpleName();

    /**
     * Argument key read in onCreateView to set justLogin.
     */
    private static final String EXTRA_JUST_LOGIN = "extra_just_login";

    private TextView titleView;
    private TextView descView;
    private EditText emailInput;
    private EditText passwordInput;
    private TextView emailLabel;
    private TextView passwordLabel;
    private TextView forgotPasswordView;
    private TextView eulaView;
    /**
     * Each flag is true while its label shows an error, so a later focus gain keeps the error text
     * instead of restoring the normal label; submits and focusing the other field clear it.
     */
    private boolean emailErrorShown;
    private boolean passwordErrorShown;
    /**
     * False until switchToExistingAccount or error code 923 sets it, and nothing here resets it;
     * it decides whether the password is checked and whether submit sends the typed or a generated
     * password.
     */
    private boolean existingAccountMode;
    /**
     * Set by the validators on success and nulled on failure; submit reads them afterwards.
     */
    private String email;
    private String password;
    private AuthListener listener;
    /**
     * A single space when arguments were supplied, otherwise the device account email;
     * validateEmail uses it as the address when the field is empty and justLogin is false.
     */
    private String emailHint;
    private ProgressDialogHelper progressDialog;
    private boolean justLogin;
    /**
     * -1 means no prompt is owed; onError stores the UNKNOWN_ERROR code here when offline, and
     * showPendingError turns it into one network prompt.
     */
    private int pendingError = -1;

    /**
     * The arguments bundle is always set here, so fragments built this way take the first branch
     * in onCreateView.
     */
    public static AuthFragment newInstance(boolean justLogin) {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_JUST_LOGIN, justLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here so it exists before submit can show progress and before onPause hides it.
        progressDialog = new ProgressDialogHelper(activity);
        try {
            // A host that doesn't implement AuthListener fails here on attach, with its own name
            // in the message, rather than on the first click.
            this.listener = (AuthListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + AuthListener.class.getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans only onStart to onStop, so the event posted by onError reaches
        // onEventMainThread only in that window; otherwise onResume shows the owed prompt.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the progress dialog from outliving the visible screen; the result callbacks hide
        // it as well.
        progressDialog.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        showPendingError();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_auth, container, false);
        Bundle args = getArguments();
        // A non-null bundle means newInstance built this fragment; a single-space hint is not
        // empty, so it replaces the account email in the field, in focus handling and in
        // validation.
        if (args != null) {
            justLogin = args.getBoolean(EXTRA_JUST_LOGIN);
            emailHint = " "; // blank hint instead of the account email
        } else {
            emailHint = EmailAccountUtils.getAccountEmail(getActivity());
        }
        bindViews(layout);
        return layout;
    }

    /**
     * On focus gain the hint moves into the label above the field; on loss the label hides and the
     * hint returns. Example: after showEmailError, emailErrorShown is true, so refocusing email
     * keeps the red message, while focusing password clears that flag.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();
        if (id == R.id.et_email) {
            if (hasFocus) {
                if (!emailErrorShown) {
                    emailLabel.setText(R.string.registration_email);
                    emailLabel.setTextColor(getResources().getColor(R.color.ftu_edit_text_selected));
                }
                emailLabel.setVisibility(View.VISIBLE);
                emailInput.setHint("");
                setFieldBackground(emailInput, R.drawable.bg_input_selected);
                passwordErrorShown = false;
            } else {
                setFieldBackground(emailInput, R.drawable.bg_input);
                emailLabel.setVisibility(View.INVISIBLE);
                // The localized label text is used only when emailHint is null or empty; a
                // single-space hint is shown as is.
                emailInput.setHint(TextUtils.isEmpty(emailHint) ? getString(R.string.registration_email)
                        : emailHint);
            }
        } else if (id == R.id.et_password) {
            if (hasFocus) {
                if (!passwordErrorShown) {
                    passwordLabel.setText(R.string.registration_password);
                    passwordLabel.setTextColor(getResources().getColor(R.color.ftu_edit_text_selected));
                }
                passwordLabel.setVisibility(View.VISIBLE);
                passwordInput.setHint("");
                setFieldBackground(passwordInput, R.drawable.bg_input_selected);
                emailErrorShown = false;
            } else {
                setFieldBackground(passwordInput, R.drawable.bg_input);
                passwordLabel.setVisibility(View.INVISIBLE);
                passwordInput.setHint(getString(R.string.registration_password));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both error flags are cleared first so labels return to normal text on the next focus
        // gain.
        if (id == R.id.btn_continue) {
            passwordErrorShown = false;
            emailErrorShown = false;
            submit();
        } else if (id == R.id.btn_sign_in_facebook) {
            // Each outside action checks connectivity first and shows the enable-network prompt
            // instead when offline.
            if (ConnectivityUtils.isNetworkConnected(getActivity())) {
                listener.onFacebookSignIn();
            } else {
                showNoNetworkDialog();
            }
        } else if (id == R.id.btn_sign_in_google) {
            if (ConnectivityUtils.isNetworkConnected(getActivity())) {
                listener.onGoogleSignIn();
            } else {
                showNoNetworkDialog();
            }
        } else if (id == R.id.tv_forgot_password) {
            if (ConnectivityUtils.isNetworkConnected(getActivity())) {
                openPasswordRecovery();
            } else {
                showNoNetworkDialog();
            }
        } else if (id == R.id.tv_eula) {
            if (ConnectivityUtils.isNetworkConnected(getActivity())) {
                openEula();
            } else {
                showNoNetworkDialog();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Handles done from either field; returning false leaves the event unconsumed so the
        // editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            passwordErrorShown = false;
            emailErrorShown = false;
            submit();
        }
        return false;
    }

    /**
     * Only sets the flag; unlike showExistingAccountMode, it doesn't reveal the password field.
     */
    public void switchToExistingAccount() {
        existingAccountMode = true;
    }

    private void bindViews(View layout) {
        titleView = (TextView) layout.findViewById(R.id.tv_auth_title);
        descView = (TextView) layout.findViewById(R.id.tv_auth_desc);
        emailInput = (EditText) layout.findViewById(R.id.et_email);
        if (!TextUtils.isEmpty(emailHint)) {
            emailInput.setHint(emailHint);
        }
        emailInput.setOnFocusChangeListener(this);
        // While the password field is hidden, done on the email field submits directly;
        // showExistingAccountMode later changes this to next.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailInput.setOnEditorActionListener(this);
        passwordInput = (EditText) layout.findViewById(R.id.et_password);
        passwordInput.setOnFocusChangeListener(this);
        passwordInput.setTypeface(Typeface.SERIF);
        // The password field and its label stay hidden until existing-account mode is shown.
        passwordInput.setVisibility(View.GONE);
        passwordInput.setOnEditorActionListener(this);
        emailLabel = (TextView) layout.findViewById(R.id.tv_email);
        passwordLabel = (TextView) layout.findViewById(R.id.tv_password);
        passwordLabel.setVisibility(View.GONE);
        forgotPasswordView = (TextView) layout.findViewById(R.id.tv_forgot_password);
        forgotPasswordView.setOnClickListener(this);
        forgotPasswordView.setText(Html.fromHtml("<u>"
                + getString(R.string.registration_forgot_password) + "</u>"));
        eulaView = (TextView) layout.findViewById(R.id.tv_eula);
        eulaView.setOnClickListener(this);
        eulaView.setText(Html.fromHtml(getResources().getString(R.string.eula_agreement)));
        layout.findViewById(R.id.btn_sign_in_facebook).setOnClickListener(this);
        layout.findViewById(R.id.btn_sign_in_google).setOnClickListener(this);
        layout.findViewById(R.id.btn_continue).setOnClickListener(this);
        // In justLogin mode the label starts visible in the error color, asking the user to
        // confirm the email.
        if (justLogin) {
            emailLabel.setText(getString(R.string.auth_please_confirm_email));
            emailLabel.setTextColor(getResources().getColor(R.color.error_text_color));
            emailLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the field and requesting focus triggers onFocusChange, which sees the flag set and
     * keeps this message instead of the normal label.
     */
    public void showPasswordError(String msg) {
        passwordErrorShown = true;
        passwordLabel.setText(msg);
        passwordLabel.setTextColor(getResources().getColor(R.color.error_text_color));
        passwordLabel.setVisibility(View.VISIBLE);
        passwordInput.setText("");
        passwordInput.requestFocus();
    }

    public void showEmailError(String msg) {
        emailErrorShown = true;
        emailLabel.setText(msg);
        emailLabel.setTextColor(getResources().getColor(R.color.error_text_color));
        emailLabel.setVisibility(View.VISIBLE);
        emailInput.setText("");
        emailInput.requestFocus();
    }

    /**
     * Takes the typed text, or the hint when the field is empty and justLogin is false, and stores
     * it in email only if EmailValidator accepts it.
     */
    private boolean validateEmail() {
        String emailText = emailInput.getText().toString();
        // fall back to the hint when the field is empty
        if (TextUtils.isEmpty(emailText) && !TextUtils.isEmpty(emailHint) && !justLogin) {
            emailText = emailHint;
        }
        if (!EmailValidator.isValid(emailText)) {
            showEmailError(getString(R.string.registration_invalid_email_format));
            email = null;
            return false;
        } else {
            email = emailText;
            return true;
        }
    }

    /**
     * Checks only in existing-account mode, where the typed text must pass
     * FilenameSanitizer.isLongEnough; in the first mode it returns true without touching password.
     */
    private boolean validatePassword() {
        if (existingAccountMode) {
            String pwd = passwordInput.getText().toString();
            FilenameSanitizer sanitizer = new FilenameSanitizer();
            if (!sanitizer.isLongEnough(pwd)) {
                showPasswordError(getString(R.string.registration_password_min));
                password = null;
                return false;
            } else {
                password = pwd;
            }
        }
        return true;
    }

    public void submit() {
        // Short-circuit order means a bad email stops submission before any password error can
        // show.
        if (validateEmail() && validatePassword()) {
            if (ConnectivityUtils.isNetworkConnected(getActivity())) {
                progressDialog.showProgress(getString(R.string.QueryingInformationFromServer));
                if (!existingAccountMode) {
                    TrackingEvents.setManaged(false);
                    // random seed for the generated account password
                    String randomData = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
                    // The first 10 characters of the hash become this local password, which
                    // shadows the field; the field keeps whatever it held.
                    String password = Digests.md5Hash(email, randomData).substring(0, 10);
                    AccountApi.authenticate(getActivity(), email, password, false, this);
                } else {
                    // sign in with the existing account
                    TrackingEvents.setManaged(true);
                    AccountApi.authenticate(getActivity(), email, password, true, this);
                }
            } else {
                showNoNetworkDialog();
            }
        }
    }

    @Override
    public void onSuccess(UserProfile profile, Subscription profileSubscription) {
        // A missing stored avatar is rebuilt from the profile's names and email; with no profile
        // either, sign-in stops with an error dialog.
        UserAvatar userAvatar = UserAvatar.loadStored();
        if (userAvatar == null) {
            if (profile == null) {
                Crashlytics.log("user profile is null and received user is also null (email)");
                showErrorDialog(getString(R.string.ApplicationRegistrationFailure), getString(ErrorCodeDescriptionMapper
                        .Error.UNKNOWN_ERROR.getDescriptionResId()));
                return;
            }
            try {
                Crashlytics.log(String.format("user profile is null try to recreate the profile " +
                        "(email - %s)", new com.google.gson.Gson().toJson(profile)));
                userAvatar = new UserAvatar();
                userAvatar.setFirstName(profile.getFirstName())
                        .setLastName(profile.getLastName())
                        .setEmail(profile.getEmail());
                userAvatar.generateInitialsAvatar(getActivity());
                userAvatar.save();
            } catch (Exception ignored) {
            }
        }
        // Cleared so a network prompt owed by an earlier failure is not shown after a successful
        // sign-in.
        pendingError = -1;
        TrackingEvents.reportLogin("Email");
        Intent intent = new Intent(getActivity(), GcmRegistrationIntentService.class);
        getActivity().startService(intent);
        progressDialog.hideProgress();
        // Progress is hidden before the host is told, so it never sees a dialog still up.
        listener.onSignedIn();
    }

    @Override
    public void onError(int errorCode, String msg) {
        progressDialog.hideProgress();
        // The two special codes also require isAdded because they touch views; when detached, they
        // fall through to the generic mapping below.
        if (isAdded() && errorCode == 923) {
            // account exists
            Toast.makeText(getActivity(), getString(R.string.account_setup_existing),
                    Toast.LENGTH_SHORT).show();
            existingAccountMode = true;
            // The flag is set before the password field is revealed, so the next submit validates
            // and sends the typed password.
            showExistingAccountMode();
        } else if (isAdded() && errorCode == 910) {
            // invalid password
            Toast.makeText(getActivity(), getString(R.string.web_error_login_invalid_password),
                    Toast.LENGTH_SHORT).show();
            // The password label shows the forgot-password text as its error message.
            showPasswordError(getString(R.string.registration_forgot_password));
        } else {
            ErrorCodeDescriptionMapper.Error error = ErrorCodeDescriptionMapper.getError(errorCode);
            // Only an unknown error while offline is deferred; any other mapped error, or an
            // unknown one with a network, goes straight to the dialog.
            if (error.equals(ErrorCodeDescriptionMapper.Error.UNKNOWN_ERROR)) {
                if (!ConnectivityUtils.isNetworkConnected(getActivity())) {
                    // no network: remember the error and show the network prompt via the event bus
                    pendingError = ErrorCodeDescriptionMapper.Error.UNKNOWN_ERROR.getCode();
                    EventBus.getDefault().post(new NetworkErrorEvent());
                    return;
                }
            }
            showErrorDialog(getString(R.string.ApplicationRegistrationFailure), getString(error.getDescriptionResId()));
        }
    }

    private void showNoNetworkDialog() {
        NetworkDialogs.showEnableNetworkPrompt(getActivity());
    }

    private void showPendingError() {
        // The value is reset after showing, so each owed prompt is shown at most once even though
        // both onResume and the event call this.
        if (pendingError != -1) {
            showNoNetworkDialog();
            pendingError = -1;
        }
    }

    /**
     * EventBus calls this on the main thread for every NetworkErrorEvent posted while registered,
     * including the one posted by onError.
     */
    public void onEventMainThread(NetworkErrorEvent event) {
        showPendingError();
    }

    private void showExistingAccountMode() {
        titleView.setText(getString(R.string.sign_in));
        descView.setText(getString(R.string.account_setup_existing));
        // With next instead of done, the email field's action no longer reaches submit in
        // onEditorAction.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();
    }

    private void showErrorDialog(String title, String msg) {
        BrariliaDialog errorDialog = new BrariliaDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg).create();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(errorDialog, BrariliaDialog.class.getSimpleName());
        // Allowing state loss lets the dialog be added even when the callback arrives after the
        // activity saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void openPasswordRecovery() {
        // The recovery page is built from the backend license URL, while the EULA below uses a
        // domain from resources.
        String recoveryUrl = UrlBuilder.buildUrl(getActivity(), BackendConfig.licenseUrl,
                getString(R.string.URLPathRecover));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(recoveryUrl));
        startActivity(intent);
    }

    public void openEula() {
        String eulaUrl = UrlBuilder.buildUrl(getActivity(), getString(R.string.URLBrariliaDomain),
                getString(R.string.URLPathEula));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(eulaUrl));
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setFieldBackground(View field, int drawableResId) {
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            field.setBackgroundDrawable(getResources().getDrawable(drawableResId));
        } else {
            field.setBackground(getResources().getDrawable(drawableResId));
        }
    }

    /**
     * Implemented by the host activity, which handles social sign-in and the move past this screen
     * after success.
     */
    public interface AuthListener {
        void onFacebookSignIn();
        void onGoogleSignIn();
        void onSignedIn();
    }
}
