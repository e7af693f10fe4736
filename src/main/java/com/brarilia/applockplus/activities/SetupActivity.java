package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.services.ALAppLockerService;

/**
 * Setup after the tour: the PIN, then the recovery password; then setup is complete, the locker
 * starts and the privileges screen goes on to the main screen.
 */
public class SetupActivity extends BaseEventActivity {
    private static final int REQUEST_CREATE_PIN = 10;
    private static final int REQUEST_CREATE_PASSWORD = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, ALCreatePinActivity.class), REQUEST_CREATE_PIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CREATE_PIN) {
            startActivityForResult(new Intent(this, ALCreatePasswordActivity.class), REQUEST_CREATE_PASSWORD);
        } else if (requestCode == REQUEST_CREATE_PASSWORD) {
            AppPrefs.setSetupComplete(this);
            ALAppLockerService.launch(this, true);
            GrantPrivilegesActivity.launchForUsageStats(this);
            finish();
        }
    }
}
