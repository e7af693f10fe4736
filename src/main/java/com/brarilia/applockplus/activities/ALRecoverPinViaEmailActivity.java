/*
 * Screen for entering a PIN reset code, with the stored email address partly masked in its title.
 * Submitted codes, cancels, back presses and activity results all go to RecoverPinViaEmailHandler,
 * and refreshScreen lets the handler clear the input.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.UserInputFragment;
import com.brarilia.applockplus.presenters.RecoverPinViaEmailHandler;
import com.brarilia.common.model.UserAvatar;

public class ALRecoverPinViaEmailActivity extends BaseEventActivity implements UserInputFragment.UserInputListener {

	private UserInputFragment fragment;

    private RecoverPinViaEmailHandler presenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new RecoverPinViaEmailHandler(this);

        setContentView(R.layout.al_recover_pin_via_email_activity);
        fragment = new UserInputFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.recoverpinviaemail_fragment_holder, fragment);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode);
    }

	@Override
	public void onScreenShown() {

        fragment.setTitle(getMaskedEmail(), false, R.dimen.userInputScreen_title_smaller_text_size);

		fragment.hideLinkText();
		fragment.hideDesc();
		// The cancel button is shown here, and a cancel is handed to the presenter rather than
		// simply finishing the activity.
		fragment.setCancelVisible(true);
		fragment.setPasswordMode(false);
    }

    @Override
    public void onBackPressed() {
        presenter.goToHome();
    }

    @Override
	public void onLinkSelected(int id) {}

	@Override
	public void onInputSubmitted(String resetCode) {
        presenter.onResetCodeSubmitted(resetCode);
    }

	@Override
	public void onInputChanged(String resetCode) {}

	@Override
	public void onCancelled() {
        presenter.onCancel();
    }

    public void refreshScreen() {
        fragment.clearInput();
    }

    /**
     * Masks the user name part of the stored email, keeping its first two characters.
     */
    public String getMaskedEmail() {
        UserAvatar avatar = UserAvatar.loadStored();
        String email = avatar.getEmail();

        int atIndex = email.indexOf("@");  // the position of the @ character - the separation between username and domain

        if (atIndex > 2) {
            StringBuilder builder = new StringBuilder(email);
            for (int i = 2; i < atIndex; i++) {
                builder.setCharAt(i, '*');
            }
            email = builder.toString();
        }

        // The masked address is inserted into the screen title string rather than returned on its
        // own.
        return String.format(getString(R.string.recover_pin_via_email_screen_title), email);
    }
}
