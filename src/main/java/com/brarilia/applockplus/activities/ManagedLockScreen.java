/*
 * Marks the app named in the starting intent's "app_package" extra as the one currently blocked,
 * once the inherited lock screen has been created.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;

import com.brarilia.applockplus.managers.LockedAppManager;

/**
 * Lock screen of a managed device, started by ALAppLockerService with the extras "app_package"
 * (the locked app) and start_mode_extra. It is the PIN lock screen; the right PIN unlocks the app
 * named in "app_package".
 */
public class ManagedLockScreen extends ALLockScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the base lock screen is set up first; a missing extra
		// passes null.
		LockedAppManager.setCurrentlyBlockedPackage(this, getIntent().getStringExtra("app_package"));
	}
}
