package com.brarilia.applockplus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.common.dialogs.BrariliaDialog;

/**
 * Shows a non-cancelable dialog asking whether to lock a newly installed package, whose name comes
 * in the "package_name" extra. OK opens ConfigureAppLockActivity for that package and closes this
 * screen. "Not now" just closes it, and the checkbox stores a preference.
 */
public class LockInstalledPackageActivity extends BaseEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the key is absent, no dialog is shown.
        if (getIntent().getExtras().containsKey("package_name")) {
            showLockDialog(getIntent().getStringExtra("package_name"));
        }
    }

    private void showLockDialog(final String packageName) {
        // The app's label is inserted into the title format string.
        String message = String.format(getResources().getString(R.string.lock_app_dialog_title),
                AppInfoUtils.getAppLabel(this, packageName));
        final BrariliaDialog.Builder dialogLockInstalledApp = new BrariliaDialog.Builder(this)
                .setTitle(message)
                .setMessage(R.string.lock_app_dialog_desc)
                .setPositiveButton(R.string.OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openConfigureAppLock(LockInstalledPackageActivity.this, packageName);
                    }
                })
                .setNegativeButton(R.string.not_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .addDefaultCheckboxItem(R.string.lock_app_checkbox_desc, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof CheckBox) {
                            boolean chkState = ((CheckBox)v).isChecked();
                            // Stores the inverse of the checkbox state: ticking it saves false.
                            AppPrefs.setLockAppCheckboxPre(LockInstalledPackageActivity.this, !chkState);
                        }
                    }
                }).setCancelable(false);

        dialogLockInstalledApp.show(getSupportFragmentManager());
    }

    private void openConfigureAppLock(Context context, String packageName) {
        Intent intent = new Intent(context, ConfigureAppLockActivity.class);
        intent.putExtra(context.getString(R.string.entity_id_extra), packageName);
        context.startActivity(intent);
        // This screen closes once the configure screen has been started.
        finish();
    }

    public static void start(Context context, String packageName) {
        Intent intent = new Intent(context, LockInstalledPackageActivity.class);
        intent.putExtra("package_name", packageName);
        // NEW_TASK allows a non-activity context to start this screen, and CLEAR_TASK clears
        // whatever was in the task it lands in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
