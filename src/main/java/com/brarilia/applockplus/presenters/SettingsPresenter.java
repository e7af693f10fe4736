/*
 * Backs the settings screen: loadState and loadSecurityState copy preferences and credential state
 * into the activity's controls, the setters hold the user's choices in fields, and saveSettings
 * writes those fields back and starts or stops the locker service. Other actions open the PIN,
 * password, device admin and store screens, or show dialogs that turn device admin and icon hiding
 * on or off. The activity serves both as the view and as the Context for preferences and intents.
 */
package com.brarilia.applockplus.presenters;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALCreatePasswordActivity;
import com.brarilia.applockplus.activities.ALCreatePinActivity;
import com.brarilia.applockplus.activities.ALSettingsActivity;
import com.brarilia.applockplus.activities.GrantPrivilegesActivity;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.applockplus.state.BooleanFlagHolder;
import com.brarilia.common.deviceadmin.DeviceAdminCustomReceiver;
import com.brarilia.common.deviceadmin.DeviceAdminUtils;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.preferences.DeviceInfo;
import com.brarilia.common.preferences.PackageUtils;
import com.brarilia.common.preferences.StoreUtils;

import de.greenrobot.event.EventBus;

/**
 * Presenter class for Settings screen
 */
public class SettingsPresenter {

    private static final String TAG = SettingsPresenter.class.getSimpleName();
    /**
     * Settings activity used for UI updates, dialogs, starting activities and as Context.
     */
    private ALSettingsActivity view;

    // variables to hold the current state
    private boolean appLockEnabled;
    /**
     * Held until saveSettings writes it.
     */
    private boolean lockOnExit;
    /**
     * Not read by loadState, so it stays 0 until setLockDelay is called; saveSettings writes
     * whatever it holds as the lock-out interval.
     */
    private int lockDelay;

    /**
     * ctor
     */
    public SettingsPresenter(ALSettingsActivity view) {
        this.view = view;
    }

    /**
     * read state from prefs and update UI
     */
    public void loadState() {
        // The fields are filled here so that a saveSettings with no user changes writes the same
        // values back.
        appLockEnabled = AppPrefs.isMasterSwitchOn(view);
        view.setAppLockEnabled(appLockEnabled);

        lockOnExit = LockedAppManager.getLockAppsOnScreenOff(view);
        view.setScreenOffLockEnabled(lockOnExit);

        // PIN/Password stuff
        view.setChangePinEnabled(LockCredentials.hasPin());
        // Each change button is enabled only when a credential of that kind exists.
        view.setChangePasswordEnabled(LockCredentials.hasPassword());
    }

    /**
     * Read security settings from prefs and update UI
     */
    public void loadSecurityState() {
        // Device Admin and hide icon
        view.setDeviceAdminEnabled(DeviceInfo.isDeviceAdmin(view));
        view.setHideIconEnabled(AppPrefs.isIconHidden(view));
    }

    /**
     * Preferences are written first, then the locker service is launched or stopped depending on
     * the master switch.
     */
    public void saveSettings() {
        AppPrefs.setMasterSwitch(view, appLockEnabled);
        LockedAppManager.setLockAppsOnScreenOff(view, lockOnExit);
        LockedAppManager.setLockOutInterval(view, lockDelay);

        // Signal the change to the running service
        if (appLockEnabled) {
            ALAppLockerService.launch(view, true);
        } else {
            ALAppLockerService.stopLocker(view);
        }
    }

    public void setAppLockEnabled(boolean appLockEnabled) {
        this.appLockEnabled = appLockEnabled;
    }

    /**
     * Applied and saved immediately, unlike the fields held until saveSettings; the
     * BooleanFlagHolder event carries the new value to EventBus subscribers.
     */
    public void setForegroundNotification(boolean enable) {
        AppPrefs.setForegroundNotification(view, enable);
        EventBus.getDefault().post(new BooleanFlagHolder(enable));
    }

    public void changePin() {
        openChangePinScreen();
    }

    public void setLockOnExit(boolean lockOnExit) {
        this.lockOnExit = lockOnExit;
    }

    public void setLockDelay(int lockDelay) {
        this.lockDelay = lockDelay;
    }

    public void changePassword() {
        openChangePasswordScreen();
    }

    public void requestDeviceAdmin() {
        // Works as a toggle. When admin is active, a dialog asks first and only the disable button
        // removes it; the switch is turned off only when removeAdmin returns true. Otherwise
        // unlockSettings runs before the system add-admin screen is started.
        if (DeviceInfo.isDeviceAdmin(view)) {
            // If already activated, warn before disabling
            new BrariliaDialog.Builder(view)
                .setTitle(R.string.warning)
                .setMessage(R.string.deviceadmin_warning)
                .addTextItem(R.string.deviceadmin_warning_note, R.color.brarilia_red_color)
                .setPositiveButton(R.string.deviceadmin_warning_keep)
                .setNegativeButton(R.string.deviceadmin_warning_disable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DeviceAdminUtils.removeAdmin(view)) {
                            view.setDeviceAdminEnabled(false);
                        }
                    }
                })
                .show(view.getSupportFragmentManager());
        } else {
            LockedAppManager.unlockSettings();
            final Intent intent = buildDeviceAdminIntent(view);
            view.startActivity(intent);
        }
    }

    /**
     * Builds the standard add-device-admin request naming the receiver component, with explanation
     * text for the system screen.
     */
    private Intent buildDeviceAdminIntent(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(context, DeviceAdminCustomReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                context.getString(R.string.device_admin_explanation));
        return intent;
    }

    public void openGrantPrivileges() {
        GrantPrivilegesActivity.openHuaweiProtectedApps(view);
    }

    /**
     * Works as the hide-icon toggle: a hidden icon is shown again at once with no dialog;
     * otherwise it checks whether a fixed package is installed and shows a dialog whose text and
     * positive action depend on the result.
     */
    public void verifyAntivirusInstalled() {
        boolean antivirInstalled = false;
        if (AppPrefs.isIconHidden(view)) {
            applyHideIcon(view, false);
        } else {
            antivirInstalled = PackageUtils.isPackageInstalled("com.brarilia.android", view);
            showHideIconDialog(antivirInstalled);
        }
    }

    private void openChangePinScreen() {
        Intent changePinIntent = new Intent(view, ALCreatePinActivity.class);
        changePinIntent.putExtra("extra_create_pin_screen_mode", ALCreatePinActivity.CreatePinScreenMode.CHANGE_PIN);
        changePinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.startActivity(changePinIntent);
    }

    private void openChangePasswordScreen() {
        Intent changePassIntent = new Intent(view, ALCreatePasswordActivity.class);
        changePassIntent.putExtra("extra_create_pass_screen_mode", ALCreatePasswordActivity.CreatePasswordScreenMode.CHANGE_PASSWORD);
        changePassIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.startActivity(changePassIntent);
    }

    /**
     * Picks one of two sets of texts. With the package present, the positive button hides the
     * icon; without it, the button opens the store page. The dialog cannot be cancelled, so the
     * user must press a button.
     */
    private void showHideIconDialog(final boolean antivirInstalled) {
        int messageResourceId;
        int positiveResourceId;
        int negativeResourceId;

        // if AV is installed, different messages are showed
        if (antivirInstalled) {
            messageResourceId = R.string.hide_icon_av_present_content;
            positiveResourceId = R.string.hide_icon_av_present_positive_btn;
            negativeResourceId = R.string.hide_icon_av_present_negative_btn;
        } else {
            messageResourceId = R.string.hide_icon_av_missing_content;
            positiveResourceId = R.string.hide_icon_av_missing_positive_btn;
            negativeResourceId = R.string.hide_icon_av_missing_negative_btn;
        }

        new BrariliaDialog.Builder(view)
            .setTitle(R.string.hide_icon_dialog_title)
            .setMessage(messageResourceId)
            .setPositiveButton(positiveResourceId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (antivirInstalled) {
                        applyHideIcon(view, true);
                    } else {
                        openBrariliaStore();
                    }
                }
            })
            .setNegativeButton(negativeResourceId, null)
            .setCancelable(false)
            .show(view.getSupportFragmentManager());
    }

    /**
     * Saves the hidden state and updates the switch so the screen matches it.
     */
    private void applyHideIcon(Context context, boolean hideIcon) {
        ApplockApp.setIconHidden(context, hideIcon);
        view.setHideIconEnabled(hideIcon);
    }

    private void openBrariliaStore() {
        // The store address is the prefix from StoreUtils followed by the fixed package id.
        final String marketUrlPrefix = StoreUtils.getStoreUrlPrefix(view);
        String url = marketUrlPrefix + "com.brarilia.android";

        Uri marketUri = Uri.parse(url);
        Intent marketRedirectIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        // When no app can open the store URI, the exception is caught and the tap does nothing.
        try {
            view.startActivity(marketRedirectIntent);
        } catch (ActivityNotFoundException e) {
            // no app can handle the store link
        }
    }

}
