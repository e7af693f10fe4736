/*
 * Routes each launch to the main screen or to the first-run tour, depending on whether setup was
 * completed, and then finishes so this empty screen does not stay behind.
 */
package com.brarilia.applockplus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarilia.applockplus.AppPrefs;

/**
 * Launcher entry (SplashActivityAlias points here): a first run opens the tour, a set-up app opens
 * the main screen, which the locker covers with the lock screen as it covers any protected app.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = AppPrefs.isSetupComplete(this) ? ActivityMain.class : FTUActivity.class;
        startActivity(new Intent(this, next));
        // Finishing at once keeps Back on the next screen from returning here.
        finish();
    }
}
