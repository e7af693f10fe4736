/*
 * Screen for choosing and then confirming a PIN, used both for first setup and for later changes.
 * It is built like the password screen but with a shorter length range. It hosts a
 * UserInputFragment, configures it when the fragment signals that it is shown, and hands each
 * submitted PIN with the current mode to CreatePinHandler, which may call setScreenMode to switch
 * between entry and confirmation.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.UserInputFragment;
import com.brarilia.applockplus.presenters.CreatePinHandler;

public class ALCreatePinActivity extends BaseEventActivity implements UserInputFragment.UserInputListener {

	public static enum CreatePinScreenMode {
		SETUP_PIN,
		CONFIRM_SETUP_PIN,
		CHANGE_PIN,
		CONFIRM_CHANGE_PIN
	}

	private CreatePinHandler presenter = null;

	private UserInputFragment fragment;

	private CreatePinScreenMode screenMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new CreatePinHandler(this);

        setContentView(R.layout.al_create_pin_activity);
        fragment = new UserInputFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.createpin_fragment_holder, fragment);
        ft.commit();

    }

	@Override
	public void onScreenShown() {
		fragment.setLinkTextResource(R.string.setup_pin_screen_show_pin);
		// Max length 8 matches the 4 to 8 range stated in the hint built by setScreenMode.
		fragment.setMaxLength(8);
		// The description stays hidden in every mode, because setScreenMode never touches it.
		fragment.hideDesc();
		fragment.setCancelVisible(false);
		fragment.setPasswordMode(false);

		// Starting stage
		CreatePinScreenMode startMode = (CreatePinScreenMode) this.getIntent()
                .getSerializableExtra("extra_create_pin_screen_mode");
		// Without the extra, the flow begins at SETUP_PIN.
		startMode = (startMode != null) ? startMode : CreatePinScreenMode.SETUP_PIN;

		setScreenMode(startMode);
	}

	@Override
	public void onLinkSelected(int id) {
		if (id == R.string.setup_pin_screen_show_pin) {
			fragment.setLinkTextResource(R.string.setup_pin_screen_hide_pin);
			fragment.showPlainText();
		} else if (id == R.string.setup_pin_screen_hide_pin) {
			fragment.setLinkTextResource(R.string.setup_pin_screen_show_pin);
			fragment.showMaskedText();
		}
	}

	@Override
	public void onInputSubmitted(String pin) {
		// The mode is sent along so the presenter can tell a first entry from a confirmation.
		presenter.onPinSubmitted(pin, screenMode);
	}

	@Override
	public void onInputChanged(String newPin) {
	}

	@Override
	public void onCancelled() {
	}

	public void setScreenMode(CreatePinScreenMode screenMode) {
		this.screenMode = screenMode;
		// Confirmation modes clear the typed PIN and the hint so that the second entry starts
		// empty; entry modes only set the title and the hint.
		switch (screenMode) {
		case SETUP_PIN:
        case CHANGE_PIN:
            int titleRes;
            if (screenMode == CreatePinScreenMode.SETUP_PIN) {
                titleRes = R.string.setup_pin_screen_title;
            } else {
                titleRes = R.string.change_pin_screen_title;
            }
            String editTextHint = String.format(
                    getString(R.string.setup_pin_screen_edittext_hint),
                    4,
                    8
            );
            fragment.setTitleResource(titleRes);
            fragment.setHint(editTextHint);
			break;
		case CONFIRM_SETUP_PIN:
        case CONFIRM_CHANGE_PIN:
            int confirmTitleRes;
            if (screenMode == CreatePinScreenMode.CONFIRM_SETUP_PIN) {
                confirmTitleRes = R.string.confirm_setup_pin_screen_title;
            } else {
                confirmTitleRes = R.string.confirm_change_pin_screen_title;
            }
			fragment.setTitleResource(confirmTitleRes);
			fragment.clearInput();
			fragment.clearHint();
			break;
		}
	}
}
