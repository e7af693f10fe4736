/*
 * Lock screen that asks for the PIN and offers a forgot-PIN path, driven by LockScreenHandler.
 * Input is checked as it changes once it reaches 4 characters, while a submit always reports a
 * wrong PIN to the presenter. A new intent reuses the screen and resets it through the presenter,
 * and a back press sends the user to the home screen.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.UserInputFragment;
import com.brarilia.applockplus.presenters.LockScreenHandler;
import com.brarilia.common.activities.BaseActivity;

public class ALLockScreenActivity extends BaseActivity implements UserInputFragment.UserInputListener {

	public enum LockScreenMode {
        ENTER_PIN,
        FORGOT_PIN
    }
	
	private UserInputFragment fragment;
    private LockScreenHandler presenter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Zero animation resources turn off the enter transition, so the screen appears at once.
        overridePendingTransition(0, 0);

        presenter = new LockScreenHandler(this);
		setContentView(R.layout.al_lock_screen_activity);

		// set up user input fragment
		fragment = new UserInputFragment();

		// Intent extras become fragment arguments only on a fresh start, not after the activity is
		// recreated.
		if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.lockscreen_fragment_holder, fragment);
        ft.commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent lets later getIntent reads, such as the start mode read in
		// onScreenShown, see the new extras.
		setIntent(intent);
        presenter.resetLockScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		presenter.onActivityResult(requestCode, resultCode);
	}

	@Override
	public void onScreenShown() {
        fragment.setMaxLength(8);
        fragment.hideDesc();
		fragment.setCancelVisible(false);
		fragment.setPasswordMode(false);
		
        if (AppPrefs.isAppLockPlus(this)) {
            fragment.setIconResource(R.drawable.ic_launcher_without_padding);
        }

        String startModeExtra = getString(R.string.start_mode_extra);

        // The extra contains the codes used to inform starter of
        // other conditions.
        int mode = getIntent().getIntExtra(startModeExtra, -1);
        // Start mode 404 shows the location warning; any other value, including the -1 default for
        // a missing extra, hides it.
        if (mode == 404) {
            fragment.showLocationWarning();
        } else {
            fragment.hideLocationWarning();
        }
        presenter.showEnterPinMode();
    }

    @Override
    public void onBackPressed() {
        presenter.goToHomeScreen();
    }

    @Override
	public void onLinkSelected(int id) {
        presenter.onForgotPinClicked();
	}

	@Override
	public void onInputSubmitted(String pin) {
        // A submit is always treated as a wrong PIN; matching happens only in onInputChanged while
        // the PIN is typed.
        presenter.onWrongPinEntered();
	}

	@Override
	public void onInputChanged(String newPin) {
		// Example: typing 1, 12 and 123 does nothing, while 1234 and every longer value up to the
		// maximum of 8 is passed to verifyPin.
		if (4 <= newPin.length()) {
            presenter.verifyPin(newPin);
		}
	}

	@Override
	public void onCancelled() {}

	/**
	 * FORGOT_PIN changes the title and turns the link into the recovery password option.
	 */
	public void setScreenMode(LockScreenMode screenMode) {
		switch (screenMode) {
		case ENTER_PIN:
			fragment.setTitleResource(R.string.applock_screen_title_enter_pin);
			fragment.setLinkTextResource(R.string.applock_screen_link_forgot_pin);
			break;

        case FORGOT_PIN:
            fragment.setTitleResource(R.string.applock_screen_title_forgot_pin);
            fragment.setLinkTextResource(R.string.applock_screen_link_recovery_pass);
        }
	}

    public void refreshScreen() {
        fragment.clearInput();
    }
}
