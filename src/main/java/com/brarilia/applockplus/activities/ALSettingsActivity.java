/*
 * Backs the app-lock settings screen: initViews builds the rows and binds switches, onClick routes
 * taps to a SettingsPresenter, and the public setters update switches and row enabled state for
 * callers such as the presenter. The presenter is created before initViews, loadState runs once
 * the views exist, and onResume reloads the security state. onPause saves settings and reports the
 * foreground-notification switch when it differs from the value read at setup. Seek-bar moves
 * update the interval label and the presenter's lock delay at once.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.presenters.SettingsPresenter;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.activities.ParallaxDashboardActivity;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.preferences.Toaster;
import com.brarilia.common.ui.SimpleSwitch;

public class ALSettingsActivity extends ParallaxDashboardActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private SimpleSwitch screenOffLockSwitch;
    private SimpleSwitch deviceAdminSwitch;
    private SimpleSwitch enableAppLockSwitch;
    private SimpleSwitch hideIconSwitch;
    private SimpleSwitch foregroundNotificationSwitch;
    private ViewGroup changePinItem;
    private ViewGroup changePasswordItem;
    private ViewGroup protectedAppsItem;
    private SeekBar lockTimeSeekBar;
    private TextView lockOutIntervalText;
    private String lockOutIntervalFormat;
    /**
     * Preference value read once in initViews and never reassigned, so each pause compares the
     * switch against that initial value; a pause where the switch still differs from it reports
     * again.
     */
    private boolean foregroundNotificationEnabled;
    private SettingsPresenter presenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before initViews: setting the seek bar's progress there fires
        // onProgressChanged, which calls presenter.setLockDelay, whenever the stored interval
        // differs from the bar's current progress.
        presenter = new SettingsPresenter(this);
        initViews();

        String hideExtra = getString(R.string.hide_notification_extra);
        // Only the presence of the extra key is checked; its value is ignored.
        if (getIntent().hasExtra(hideExtra)) {
            TrackingEvents.logEvent(TrackingEvents.goToSettingsEvent);
        }
        // Runs after initViews so the presenter has bound views to write into.
        presenter.loadState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadSecurityState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, not only when something changed.
        presenter.saveSettings();
        boolean enabled = foregroundNotificationSwitch.isChecked();
        if (foregroundNotificationEnabled != enabled) {
            TrackingEvents.reportAdvancedProtectionNotification(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_enable_applock:
                // Switch rows flip their own switch first and then pass the new checked state to
                // the presenter, so the UI and the presenter agree.
                enableAppLockSwitch.setChecked(!(enableAppLockSwitch.isChecked()));
                presenter.setAppLockEnabled(enableAppLockSwitch.isChecked());
                break;
            case R.id.settings_change_pin:
                presenter.changePin();
                break;
            case R.id.settings_change_password:
                presenter.changePassword();
                break;
            case R.id.settings_device_admin:
                presenter.requestDeviceAdmin();
                break;
            case R.id.settings_protected_apps:
                presenter.openGrantPrivileges();
                break;
            case R.id.screen_off_lock:
                screenOffLockSwitch.setChecked(!(screenOffLockSwitch.isChecked()));
                presenter.setLockOnExit(screenOffLockSwitch.isChecked());
                break;
            case R.id.settings_hide_icon:
                // Unlike the other switch rows, the hide-icon switch is not flipped here; its
                // checked state changes only through setHideIconEnabled.
                presenter.verifyAntivirusInstalled();
                break;
            case R.id.settings_foreground_notification:
                foregroundNotificationSwitch.setChecked(!(foregroundNotificationSwitch.isChecked()));
                presenter.setForegroundNotification(foregroundNotificationSwitch.isChecked());
                break;
            case R.id.iv_info_btn:
                showLockOutIntervalInfo();
                break;
        }
    }

    private void showLockOutIntervalInfo() {
        BrariliaDialog.Builder lockOutDialog = new BrariliaDialog.Builder(this)
                .setTitle(getString(R.string.lockout_interval))
                .setMessage(getString(R.string.lock_out_interval_dialog_description, lockTimeSeekBar.getProgress()));

        lockOutDialog.show(getSupportFragmentManager());
    }

    private void initViews() {
        setContentStubId(R.layout.al_settings_activity_content);
        setHeaderStubId(R.layout.al_settings_activity_header);
        setHeaderBackgroundStubId(R.layout.features_settings_activity_background);
        // Every findViewById below runs after setContentView, when the view hierarchy exists.
        setContentView(R.layout.parallax_scrollview_dashboard);

        enableAppLockSwitch = setupItem((ViewGroup) findViewById(R.id.settings_enable_applock), R.string.settings_screen_status_enabled, true);

        ViewGroup viewForegroundNotification = (ViewGroup) findViewById(R.id.settings_foreground_notification);
        foregroundNotificationSwitch = setupItem(viewForegroundNotification, R.string.settings_foreground_notification_title, true);
        // Only this row shows its description line.
        viewForegroundNotification.findViewById(R.id.settings_item_desc).setVisibility(View.VISIBLE);
        foregroundNotificationEnabled = AppPrefs.isForegroundNotificationOn(this);
        foregroundNotificationSwitch.setChecked(foregroundNotificationEnabled);

        changePinItem = (ViewGroup) findViewById(R.id.settings_change_pin);
        setupItem(changePinItem, R.string.settings_screen_option_change_pin, false);
        changePinItem.setOnClickListener(this);

        changePasswordItem = (ViewGroup) findViewById(R.id.settings_change_password);
        setupItem(changePasswordItem, R.string.settings_screen_option_change_pass, false);
        changePasswordItem.setOnClickListener(this);

        deviceAdminSwitch = setupItem((ViewGroup) findViewById(R.id.settings_device_admin), R.string.DeviceAdministrator, true);

        protectedAppsItem = (ViewGroup) findViewById(R.id.settings_protected_apps);
        // The row is made visible and wired only when available; otherwise it keeps its layout
        // visibility and gets no click listener from this code.
        if (GrantPrivilegesActivity.isHuaweiProtectedAppsAvailable(this)) {
            protectedAppsItem.setVisibility(View.VISIBLE);
            setupItem(protectedAppsItem, R.string.huawei_protected_apps_settings, false);
        }

        hideIconSwitch = setupItem((ViewGroup) findViewById(R.id.settings_hide_icon), R.string.settings_screen_option_hide_icon, true);

        lockOutIntervalText = (TextView) findViewById(R.id.tv_lock_out_interval);
        lockOutIntervalFormat = getString(R.string.lock_out_interval_min);
        lockOutIntervalText.setText(String.format(lockOutIntervalFormat, LockedAppManager.getLockOutInterval(this)));
        lockTimeSeekBar = (SeekBar) findViewById(R.id.seek_bar_lock_time);
        // The listener is attached before setProgress so the initial value also passes through
        // onProgressChanged.
        lockTimeSeekBar.setOnSeekBarChangeListener(this);
        lockTimeSeekBar.setProgress(LockedAppManager.getLockOutInterval(this));
        findViewById(R.id.iv_info_btn).setOnClickListener(this);

        screenOffLockSwitch = setupItem((ViewGroup) findViewById(R.id.screen_off_lock), R.string.lock_on_screen_off, true);

    }

    /**
     * Sets the row title, makes the whole row clickable through this activity, and shows or hides
     * the toggle; INVISIBLE keeps its space so rows stay aligned. The toggle is returned even when
     * hidden, and callers without a switch ignore it.
     */
    private SimpleSwitch setupItem(ViewGroup item, int titleId, boolean showSwitch) {
        TextView itemText = (TextView) item.findViewById(R.id.settings_item_text);
        itemText.setText(titleId);
        item.setOnClickListener(this);
        item.findViewById(R.id.settings_item_toggle).setVisibility(showSwitch ? View.VISIBLE : View.INVISIBLE);
        return (SimpleSwitch) item.findViewById(R.id.settings_item_toggle);
    }

    public void setDeviceAdminEnabled(boolean enabled) {
        deviceAdminSwitch.setChecked(enabled);
    }

    public void setAppLockEnabled(boolean enabled) {
        enableAppLockSwitch.setChecked(enabled);
    }

    public void setScreenOffLockEnabled(boolean enabled) {
        screenOffLockSwitch.setChecked(enabled);
    }

    public void setChangePinEnabled(boolean enabled) {
        Toaster.setViewEnabled(changePinItem, enabled);
    }

    public void setChangePasswordEnabled(boolean enabled) {
        Toaster.setViewEnabled(changePasswordItem, enabled);
    }

    public void setHideIconEnabled(boolean enabled) {
        hideIconSwitch.setChecked(enabled);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic changes also store the delay; for example progress
        // 5 formats the label with 5 and calls setLockDelay(5).
        lockOutIntervalText.setText(String.format(lockOutIntervalFormat, progress));
        presenter.setLockDelay(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // there's nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // there's nothing to do here
    }
}
