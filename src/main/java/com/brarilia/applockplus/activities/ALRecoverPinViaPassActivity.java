/*
 * Screen that recovers access to the PIN through the recovery password, driven by
 * RecoverPinViaPassHandler. The password is verified as it is typed once it has 6 characters, and
 * an explicit submit always reports it as wrong. The link offers either the forgot-password path
 * or, in that mode, sending a code, and both are routed to the presenter's single
 * onForgotPasswordClicked.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.UserInputFragment;
import com.brarilia.applockplus.presenters.RecoverPinViaPassHandler;

public class ALRecoverPinViaPassActivity extends BaseEventActivity implements UserInputFragment.UserInputListener {

    public static enum RecoverPinViaPassScreenMode {
        ENTER_PASSWORD,
        FORGOT_PASSWORD
    }

    private UserInputFragment fragment;

    private RecoverPinViaPassHandler presenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new RecoverPinViaPassHandler(this);

        setContentView(R.layout.al_recover_pin_via_pass_activity);
        fragment = new UserInputFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.recoverpinviapass_fragment_holder, fragment);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        presenter.onActivityResult(requestCode, resultCode);
    }

	@Override
	public void onScreenShown() {

		// 18 matches the maximum length on the password creation screen.
		fragment.setMaxLength(18);
        fragment.setDescResource(R.string.recover_pin_via_pass_screen_desc);

		fragment.setCancelVisible(true);
		fragment.setPasswordMode(true);

        presenter.showPasswordEntry();
    }

	@Override
	public void onLinkSelected(int id) {
        // Every link tap goes to the same handler in every mode, so the presenter must tell the
        // enter and forgot states apart.
        presenter.onForgotPasswordClicked();
	}

	@Override
	public void onInputChanged(String password) {
        // Nothing is checked below 6 characters, which matches the minimum length stated on the
        // creation screen.
        if (6 <= password.length()) {
            presenter.verifyPassword(password);
        }
    }

	@Override
	public void onInputSubmitted(String password) {
        presenter.onWrongPassword();
    }

	@Override
	public void onCancelled() {
        // Cancelling only closes this screen, unlike the email screen, which hands cancel to its
        // presenter.
        finish();
    }

	public void setScreenMode(RecoverPinViaPassScreenMode screenMode) {
		switch (screenMode) {
            case ENTER_PASSWORD:
                fragment.setTitleResource(R.string.recover_pin_via_pass_screen_title_enter_pass);
                fragment.setLinkTextResource(R.string.recover_pin_via_pass_screen_link_forgot_pass);
                break;
            case FORGOT_PASSWORD:
                fragment.setTitleResource(R.string.recover_pin_via_pass_screen_title_forgot_pass);
                fragment.setLinkTextResource(R.string.recover_pin_via_pass_screen_link_send_code);
        }
	}

    public void refreshScreen() {
        fragment.clearInput();
    }

}
