/*
 * On its broadcast, re-enables the changelog dialog. For users who have finished setup and have
 * Pokemon Go installed but have not acknowledged its notice, it also shows the Pokemon
 * notification again.
 */
package com.brarilia.applockplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.common.preferences.ChangelogDialog;

public class SelfPackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppPrefs.isPokemonAck(context)
                && AppPrefs.isSetupComplete(context)
                && PokemonMode.isPokemonGoInstalled(context)) {
            InstallPackageObserver.showPokemonNotification(context);
        }
        ChangelogDialog.enableChangelog(context);
    }
}
