/*
 * Screen for choosing and then confirming a recovery password, reused both for first setup and for
 * changing it. The activity hosts a UserInputFragment and configures it once the fragment reports
 * that it is shown. It forwards every submitted password, together with the current screen mode,
 * to CreatePasswordHandler, which decides what comes next and may call setScreenMode to move
 * between entry and confirmation.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.UserInputFragment;
import com.brarilia.applockplus.presenters.CreatePasswordHandler;
import com.brarilia.common.activities.BaseActivity;

public class ALCreatePasswordActivity extends BaseActivity implements UserInputFragment.UserInputListener {

	public static enum CreatePasswordScreenMode {
		SETUP_PASSWORD,
		CONFIRM_SETUP_PASSWORD,
		CHANGE_PASSWORD,
		CONFIRM_CHANGE_PASSWORD
	}

	private CreatePasswordHandler presenter = null;
	
	private UserInputFragment fragment;

	/**
	 * Changed only through setScreenMode.
	 */
	private CreatePasswordScreenMode screenMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new CreatePasswordHandler(this);

		setContentView(R.layout.al_create_password_activity);
		// All fragment setup waits until onScreenShown; setScreenMode relies on this field having
		// been assigned first.
		fragment = new UserInputFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.createpassword_fragment_holder, fragment);
		ft.commit();
	}

	@Override
	public void onScreenShown() {
		fragment.setLinkTextResource(R.string.setup_recovery_pass_screen_show_password);
		// Matches the upper bound in the hint built by setScreenMode, which states a length of 6
		// to 18.
		fragment.setMaxLength(18);
		fragment.setCancelVisible(false);
		fragment.setPasswordMode(true);

		// starting stage
		CreatePasswordScreenMode startMode = (CreatePasswordScreenMode) this.getIntent()
                .getSerializableExtra("extra_create_pass_screen_mode");
		// Without the extra, the flow starts at SETUP_PASSWORD.
		startMode = (startMode != null) ? startMode : CreatePasswordScreenMode.SETUP_PASSWORD;
		setScreenMode(startMode);
	}

	@Override
	public void onLinkSelected(int id) {
		// The link toggles between show and hide, and its current text resource id tells which
		// state the field is in.
		if (id == R.string.setup_recovery_pass_screen_show_password) {
			fragment.setLinkTextResource(R.string.setup_recovery_pass_screen_hide_password);
			fragment.showPlainText();

		} else if (id == R.string.setup_recovery_pass_screen_hide_password) {
			fragment.setLinkTextResource(R.string.setup_recovery_pass_screen_show_password);
			fragment.showMaskedText();
		}

	}

	@Override
	public void onInputSubmitted(String password) {
		// screenMode tells the presenter whether this is a first entry or a confirmation, so it
		// must be current before any input arrives.
		presenter.onPasswordSubmitted(password, screenMode);
	}

	@Override
	public void onInputChanged(String newPassword) {}

	@Override
	public void onCancelled() {}

	public void setScreenMode(CreatePasswordScreenMode screenMode) {
		this.screenMode = screenMode;
		// Entry modes set a title, a length hint and the description. Confirmation modes change
		// the title, hide the description and clear both the typed text and the hint, so the user
		// retypes from an empty field.
		switch (screenMode) {
		case SETUP_PASSWORD:
        case CHANGE_PASSWORD:
            int titleRes;
            if (screenMode == CreatePasswordScreenMode.SETUP_PASSWORD) {
                titleRes = R.string.setup_recovery_pass_screen_title;
            } else {
                titleRes = R.string.change_recovery_pass_screen_title;
            }

            String editTextHint = String.format(
                    getString(R.string.setup_recovery_pass_screen_edittext_hint),
                    6,
                    18
            );

            fragment.setTitleResource(titleRes);
            fragment.setHint(editTextHint);
            fragment.setDescResource(R.string.setup_recovery_pass_screen_desc);
			break;
		case CONFIRM_SETUP_PASSWORD:
        case CONFIRM_CHANGE_PASSWORD:
            int confirmTitleRes;
            if (screenMode == CreatePasswordScreenMode.CONFIRM_SETUP_PASSWORD) {
                confirmTitleRes = R.string.confirm_setup_pass_screen_title;
            } else {
                confirmTitleRes = R.string.confirm_change_recovery_pass_screen_title;
            }
            fragment.setTitleResource(confirmTitleRes);
            fragment.hideDesc();
            fragment.clearInput();
			fragment.clearHint();
			break;
		}
	}
}
