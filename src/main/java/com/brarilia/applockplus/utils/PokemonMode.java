/*
 * Stores the mode flag in SharedPrefs under POKE_MODE_KEY, reading false until it is first set,
 * and reports every change to TrackingEvents. The other helpers check whether the package in
 * POKEMON_GO_PACKAGE is installed and show the warning as a long toast.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;
import android.widget.Toast;

import com.brarilia.applockplus.R;
import com.brarilia.common.preferences.PackageUtils;
import com.brarilia.common.preferences.SharedPrefs;

/**
 * "Pokemon mode": while it is on, every app except Pokemon GO is locked (PackageLockRule,
 * ALAppLockerService), and the lists only warn instead of changing rules.
 */
public class PokemonMode {

    public static final String POKEMON_GO_PACKAGE = "com.nianticlabs.pokemongo";

    private static final String POKE_MODE_KEY = "prefs_poke_mode";

    public static boolean isPokeModeOn(Context context) {
        return SharedPrefs.getBooleanWithDefault(context, POKE_MODE_KEY, false);
    }

    public static void setPokeModeOn(Context context, boolean isOn) {
        // The flag is stored first, then the new value is reported; setting the same value again
        // still reports it.
        SharedPrefs.putBoolean(context, POKE_MODE_KEY, isOn);
        TrackingEvents.reportPokemodeToggled(isOn);
    }

    public static boolean isPokemonGoInstalled(Context context) {
        return PackageUtils.isPackageInstalled(POKEMON_GO_PACKAGE, context);
    }

    public static void showPokeModeWarning(Context context) {
        Toast.makeText(context, R.string.poke_mode_warning, Toast.LENGTH_LONG).show();
    }
}
