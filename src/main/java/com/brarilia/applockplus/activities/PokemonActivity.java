/*
 * Records the Pokemon offer as acknowledged as soon as the screen opens. It then shows a dialog
 * whose OK turns Pokemon mode on, and whose other button only closes the screen.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;
import android.view.View;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.common.dialogs.BrariliaDialog;

/**
 * Dialog-only screen opened from the Pokemon notification (InstallPackageObserver): OK turns
 * Pokemon mode on. Opening it acknowledges the offer, so a self update no longer re-offers it.
 */
public class PokemonActivity extends BaseEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is built, so the offer counts as acknowledged even when the user
        // picks "not now".
        AppPrefs.setPokemonAck(this);

        // setCancelable(false) keeps the dialog up until one of its two buttons is pressed, and
        // both buttons finish the activity, so the screen never stays open without the dialog.
        new BrariliaDialog.Builder(this)
                .setTitle(R.string.pokemode_title)
                .setMessage(R.string.pokemode_desc)
                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PokemonMode.setPokeModeOn(PokemonActivity.this, true);
                        finish();
                    }
                })
                .setNegativeButton(R.string.not_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setCancelable(false)
                .show(getSupportFragmentManager());
    }
}
