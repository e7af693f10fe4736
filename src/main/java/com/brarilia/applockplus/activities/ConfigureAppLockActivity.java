/*
 * Shows lock settings for one app, named by the launching intent or, after recreation, by the
 * saved package name; with no name it finishes at once. The stored rule for that package, or a new
 * empty one, is served to a ConfigureLockFragment through getData. The fragment reports back
 * through save, refresh and setGroupIconVisible. On each pause the rule is written back and
 * tracked: mode 0 with no save reported counts as giving up, and a changed non-zero mode is
 * reported as a lock.
 */
package com.brarilia.applockplus.activities;

import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.AppDataStore;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.ConfigureLockFragment;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.applockplus.utils.TrackingEvents;

public class ConfigureAppLockActivity extends BaseEventActivity implements AppDataStore {

    private static final String TAG = ConfigureAppLockActivity.class.getSimpleName();
    private ConfigureLockFragment configureFragment;
    /**
     * Assigned in onCreate whenever a package name exists; it stays null only when onCreate
     * finished for lack of one.
     */
    private PackageLockRule appLock;
    /**
     * Set by save(). Once it is true, a pause with mode 0 is no longer logged as giving up.
     */
    private boolean settingsChanged = false;
    private String packageName;
    private String groupId;
    private TextView groupIconView;
    private int savedLockState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // groupId is read from the launching intent, which a recreated activity keeps;
        // onSaveInstanceState stores just the package name.
        if (savedInstanceState != null) {
            packageName = savedInstanceState.getString("package_name");
        } else {
            packageName = getIntent().getStringExtra(getString(R.string.entity_id_extra));
        }
        groupId = getIntent().getStringExtra("GROUP_ID");

        if (TextUtils.isEmpty(packageName)) {
            finish();
        } else {
            setContentView(R.layout.activity_configure_app_lock);

            appLock = LockedAppManager.getLockedAppInfo(packageName);

            // no stored rule for this package, start with an empty one
            if (appLock == null) {
                appLock = new PackageLockRule(packageName, null);
            }

            // This is the mode at open, then the mode last reported. logLockChange reports only
            // when the mode at pause is non-zero and differs from it.
            savedLockState = appLock.getMode();

            // After recreation the fragment manager restores the fragment by tag. It is reused and
            // handed this activity through setHost, and a new one is created only if none was
            // restored.
            if (savedInstanceState != null) {
                configureFragment = ((ConfigureLockFragment) getSupportFragmentManager().findFragmentByTag(ConfigureLockFragment.TAG));
                if (configureFragment == null) showConfigureFragment();
                else {
                    configureFragment.setHost(this);
                }
            } else {
                showConfigureFragment();
            }

            setupToolbar();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("package_name", packageName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LockedAppManager.saveAppInfo(appLock);
        // Mode 0 with no save reported counts as giving up; any non-zero mode goes to
        // logLockChange.
        if (appLock.getMode() == 0) {
            if (!settingsChanged) {
                TrackingEvents.logEvent(TrackingEvents.gaveUpEvent);
            }
        } else {
            logLockChange();
        }
    }

    /**
     * For example, a rule opened at mode 0 and paused at mode 2 reports 2 and stores it, so a
     * later pause still at 2 reports nothing.
     */
    private void logLockChange() {
        int mode = appLock.getMode();
        if (mode != 0 && savedLockState != mode) {
            TrackingEvents.reportAppLocked(appLock.getPackageId(), mode, false);
            savedLockState = mode;
        }
    }

    public void showConfigureFragment() {

        if (configureFragment == null) {
            configureFragment = new ConfigureLockFragment();
        }
        // Arguments are set only when a group id came in; otherwise the fragment gets none.
        if (!TextUtils.isEmpty(groupId)) {
            Bundle argsBundle = new Bundle();
            argsBundle.putString("PACKAGE_EXTRA", appLock.getPackageId());
            argsBundle.putString("GROUP_ID", groupId);
            configureFragment.setArguments(argsBundle);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_configure_lock, configureFragment, ConfigureLockFragment.TAG).commit();
        // Runs the replace right away, so the fragment is attached before setupToolbar runs.
        fragmentManager.executePendingTransactions();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // A package that cannot be found throws NameNotFoundException at the icon lookup. That
        // skips the name, badge and icon layout, but the action bar below is still set up.
        try {
            PackageManager pm = getPackageManager();
            ImageView iconView = (ImageView) findViewById(R.id.iv_app_icon);
            iconView.setImageDrawable(pm.getApplicationIcon(packageName));

            TextView textView = (TextView) findViewById(R.id.tv_name);
            textView.setText(AppInfoUtils.getAppLabel(this, packageName));

            groupIconView = (TextView) findViewById(R.id.toolbar_tv_group_icon);

            findViewById(R.id.app_icon_layout).setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(groupId)) {
                // The badge shows the group id's first letter in upper case. It is tinted from
                // group_colors at the index the group manager returns for this id.
                groupIconView.setText(groupId.substring(0, 1).toUpperCase());
                ((GradientDrawable) groupIconView.getBackground()).setColor(getResources().getIntArray(R.array.group_colors)[AppGroupManager.getGroup(groupId).getGroupId()]);
                groupIconView.setVisibility(View.VISIBLE);
            } else {
                groupIconView.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation proceeds only when the fragment's validation passes; otherwise returning
        // true consumes the event and the screen stays open.
        if (configureFragment.validateBeforeLeave()) {
            onBackPressed();
            return super.onSupportNavigateUp();
        }
        return true;
    }

    @Override
    public LockRule getData() {
        return appLock;
    }

    @Override
    public void refresh() {
        // A refresh closes this screen rather than reloading it.
        finish();
    }

    @Override
    public void save() {
        settingsChanged = true;
    }

    public void setGroupIconVisible(boolean groupIconVisible) {
        // groupIconView is assigned in setupToolbar, so this works only after onCreate has set up
        // the toolbar.
        groupIconView.setVisibility(groupIconVisible ? View.VISIBLE : View.GONE);
    }

}
