/*
 * Builds a new app group and saves it under a unique name. The lock settings and the app picker
 * are fragments that edit the one shared group object, pushed onto the back stack over the form.
 * When the stack empties, the form refreshes its lock and app-count summary. The group is kept
 * across recreation as Gson JSON in the instance state. Saving is refused while another group
 * already holds the chosen name.
 */
package com.brarilia.applockplus.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilia.applockplus.AppDataStore;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.ConfigureLockFragment;
import com.brarilia.applockplus.auth.SearchAppsFragment;
import com.brarilia.applockplus.auth.SearchHost;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.google.gson.Gson;

import java.util.HashMap;

public class CreateGroupActivity extends BaseEventActivity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener, AppDataStore, SearchHost {

    /**
     * The one rule object the fragments read and change, so their edits land in what saveGroup
     * stores; it is written to and read from the state bundle under the key "group".
     */
    private GroupLockRule group;

    private ConfigureLockFragment lockConfigFragment;
    private SearchAppsFragment chooseAppsFragment;

    private TextView lockTypeText;
    private TextView appsNumberText;

    private EditText groupNameField;

    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Starts true and is cleared only in saveGroup, just before finish; onBackPressed logs the
     * give-up event while it is still true.
     */
    private boolean unsaved = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // Keeps the keyboard closed on entry even though the form starts with an editable name
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (savedInstanceState != null) {
            // Reads back the JSON written in onSaveInstanceState, so a recreated screen keeps the
            // lock mode and members chosen so far.
            group = new Gson().fromJson(savedInstanceState.getString("group"), GroupLockRule.class);
        } else {
            // A fresh group takes the same free name that initViews later puts in the name field's
            // hint.
            group = new GroupLockRule(generateGroupName());
        }
        initViews();

        // On recreation the group being edited was read back above, so fragments restored by tag
        // are re-attached to it and to this host. Newly created fragments get the group later, in
        // onSearchReady or through getData.
        if (savedInstanceState != null) {
            chooseAppsFragment = (SearchAppsFragment) getSupportFragmentManager().findFragmentByTag(SearchAppsFragment.TAG);
            if (chooseAppsFragment != null)
                chooseAppsFragment.setDataStore(group);

            lockConfigFragment = (ConfigureLockFragment) getSupportFragmentManager().findFragmentByTag(ConfigureLockFragment.TAG);
            if (lockConfigFragment != null)
                lockConfigFragment.setHost(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // the app picker asks for the menu again when it is added: its search stays shown
        searchMenuItem.setVisible(chooseAppsFragment != null && chooseAppsFragment.isAdded());
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("group", new Gson().toJson(group, GroupLockRule.class));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        group = null;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        findViewById(R.id.iv_app_icon).setVisibility(View.GONE);
        findViewById(R.id.tv_group_icon).setVisibility(View.GONE);
        TextView mainTitle = (TextView) findViewById(R.id.tv_name);
        mainTitle.setText(getString(R.string.new_group));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupNameField = (EditText) findViewById(R.id.et_group_name);
        groupNameField.setHint(generateGroupName());

        findViewById(R.id.btn_choose_lock).setOnClickListener(this);
        findViewById(R.id.btn_choose_apps).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        lockTypeText = (TextView) findViewById(R.id.tv_lock_type);
        appsNumberText = (TextView) findViewById(R.id.tv_apps_no);
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean handled = true;
        // If the lock fragment exists and refuses to leave, nothing moves and the event still
        // counts as handled; otherwise it acts as a back press, which pops a shown fragment first.
        if (lockConfigFragment != null && !lockConfigFragment.validateBeforeLeave()) {
            handled = true;
        } else {
            onBackPressed();
            handled = super.onSupportNavigateUp();
        }
        return handled;
    }

    /**
     * Tries the base name B, then "B 1", "B 2" and so on, until the stored groups map has no entry
     * for it. For example, with B and "B 1" taken, it returns "B 2".
     */
    private String generateGroupName() {
        HashMap<String, GroupLockRule> groups = AppGroupManager.getGroups();
        String baseName = getString(R.string.new_group);
        int index = 1;
        String name = baseName;
        while (groups.get(name) != null) {
            name = baseName + " " + index;
            index++;
        }

        return name;
    }

    /**
     * An empty field falls back to the hint, so an untouched form uses the generated name.
     */
    private String getGroupName() {
        String groupName = groupNameField.getText().toString();
        if (TextUtils.isEmpty(groupName)) {
            groupName = groupNameField.getHint().toString();
        }
        return groupName;
    }

    private void showLockConfig() {
        // The current name is copied into the group first, so the fragment works on an up-to-date
        // label.
        group.setPackageName(getGroupName());

        if (lockConfigFragment == null) {
            lockConfigFragment = new ConfigureLockFragment();
        } else {
            // A reused fragment is pointed back at this host, as it is after recreation.
            lockConfigFragment.setHost(this);
        }

        FragmentManager fm = getSupportFragmentManager();

        // The back-stack entry lets back return to the form, and onBackStackChanged then sees a
        // count of 0. executePendingTransactions attaches the fragment at once, before its holder
        // is made visible.
        fm.beginTransaction().replace(R.id.configure_lock_fragment_holder, lockConfigFragment, ConfigureLockFragment.TAG)
                .addToBackStack("createGroupActvity").commit();
        fm.executePendingTransactions();

        // This holder is hidden again only when the back stack empties.
        findViewById(R.id.scroll_view_configure_lock).setVisibility(View.VISIBLE);
    }

    private void showAppsFragment() {
        group.setPackageName(getGroupName());

        // The new picker is not given the group here; it receives it when it calls onSearchReady.
        if (chooseAppsFragment == null)
            chooseAppsFragment = new SearchAppsFragment();

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_placeholder, chooseAppsFragment, SearchAppsFragment.TAG)
                .addToBackStack("createGroupActvity").commit();
        fm.executePendingTransactions();
    }

    private void saveGroup() {
        String groupName = getGroupName();
        // A name already in use shows a dialog and leaves everything unsaved, so the user can
        // rename and try again.
        if (AppGroupManager.getGroup(groupName) != null) {
            String message = getString(R.string.change_group_name_content, groupName);
            BrariliaDialog.Builder builder = new BrariliaDialog.Builder(CreateGroupActivity.this);
            builder.setTitle(R.string.change_group_name_title)
                    .setMessage(Html.fromHtml(message)).show(getSupportFragmentManager());
        } else {
            group.setPackageName(groupName);
            AppGroupManager.saveGroup(group);
            TrackingEvents.logEvent(TrackingEvents.groupCreatedEvent);
            int mode = group.getMode();
            // Each member is reported as locked only when a lock mode is set. Mode 0, which the
            // summary shows as no lock type, reports nothing.
            for (String packageName : group.getMembers()) {
                if (mode != 0) {
                    TrackingEvents.reportAppLocked(packageName, mode, true);
                }
            }
            unsaved = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (unsaved) {
            TrackingEvents.logEvent(TrackingEvents.groupGaveupEvent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_lock:
                showLockConfig();
                break;
            case R.id.btn_choose_apps:
                showAppsFragment();
                break;
            case R.id.btn_save:
                saveGroup();
                break;
        }
    }

    private void updateLockSummary() {
        // Modes 1 to 3 map to password, scheduled and geo lock texts. A value outside 0 to 3
        // leaves the text as it was.
        switch (group.getMode()) {
            case 0:
                lockTypeText.setVisibility(View.GONE);
                break;
            case 1:
                lockTypeText.setVisibility(View.VISIBLE);
                lockTypeText.setText(R.string.pass_lock);
                break;
            case 2:
                lockTypeText.setVisibility(View.VISIBLE);
                lockTypeText.setText(R.string.scheduled_lock);
                break;
            case 3:
                lockTypeText.setVisibility(View.VISIBLE);
                lockTypeText.setText(R.string.geo_lock);
                break;
        }

        // For example, 3 members show the apps_number string formatted with 3; with none, the line
        // is hidden.
        int appsNo = group.getMembers().size();
        if (appsNo == 0) {
            appsNumberText.setVisibility(View.GONE);
        } else {
            appsNumberText.setVisibility(View.VISIBLE);
            appsNumberText.setText(getString(R.string.apps_number, appsNo));
        }
    }

    @Override
    public void onBackStackChanged() {
        // A count of 0 means the form is showing again. The search is hidden and its query cleared
        // without submitting, the config holder is closed, the summary is rebuilt and the keyboard
        // is dismissed.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (searchMenuItem != null)
                searchMenuItem.setVisible(false);

            if (searchView != null) {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }

            findViewById(R.id.scroll_view_configure_lock).setVisibility(View.GONE);
            updateLockSummary();

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            // Any remaining entry with the picker attached brings the search action back.
            if (chooseAppsFragment != null && chooseAppsFragment.isAdded()) {
                searchMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onSearchReady() {
        if (chooseAppsFragment != null) {
            chooseAppsFragment.setDataStore(group);
        }
    }

    @Override
    public void setSearchListener(SearchView.OnQueryTextListener queryListener) {
        // Before the menu is created there is no search view, and the listener is dropped.
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
        }
    }

    @Override
    public LockRule getData() {
        // Returns the same object that saveGroup stores, not a copy.
        return group;
    }

    @Override
    public void save() {
    }

    @Override
    public void refresh() {
        // Popping the top entry returns to the form and runs onBackStackChanged, which refreshes
        // the summary.
        getSupportFragmentManager().popBackStack();
    }
}
