/*
 * Edits one app group, loaded by the entity id extra. A header shows the group's name, a colored
 * initial and its lock mode. Below it, a ViewPager with an apps tab and a lock-settings tab is
 * tied to a TabLayout with custom tab views. The floating button opens a SearchAppsFragment
 * overlay on the back stack for adding apps. As AppDataStore, AppsListCallback and SearchHost, the
 * activity hands the group to its fragments when they report ready and wires their search listener
 * to the toolbar SearchView. Changes are persisted on every onPause unless the group was deleted.
 * Each save compares the members with a snapshot so that apps removed from the group are unlocked.
 */
package com.brarilia.applockplus.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.AppDataStore;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.auth.AppsListFragment;
import com.brarilia.applockplus.auth.ConfigureLockFragment;
import com.brarilia.applockplus.auth.SearchAppsFragment;
import com.brarilia.applockplus.auth.SearchHost;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.dialogs.BrariliaDialog;

import java.util.ArrayList;

public class GroupDetailsActivity extends BaseEventActivity implements
        FragmentManager.OnBackStackChangedListener,
        View.OnClickListener,
        AppDataStore,
        AppsListFragment.AppsListCallback,
        SearchHost {
    private GroupLockRule group;
    private CoordinatorLayout coordinatorLayout;
    private TextView nameView;
    private TextView groupIconView;
    private TextView lockStatusView;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Cleared only when deletion is confirmed, so the onPause after finish does not save the
     * deleted group again.
     */
    private boolean saveOnPause = true;
    private SearchAppsFragment groupAppsFragment;
    private ArrayList<String> pendingApps;

    private FloatingActionButton addAppsButton;
    /**
     * Set when an animation starts, not when it ends, so repeated calls asking for the same state
     * do nothing.
     */
    private boolean fabHidden = false;
    private AppsListFragment appsTabFragment;
    private int fabAnimationDuration;
    /**
     * Indexed by group.getGroupId() in updateHeader, so every group id must be within this array's
     * range.
     */
    private int[] groupColors;

    /**
     * Colors for the label and icon tint of the selected and unselected tabs.
     */
    private int selectedColor;
    private int unselectedColor;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group_details);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator);
        fabAnimationDuration = getResources().getInteger(R.integer.fab_animation_duration);
        // The extra must name an existing group, because group is used on the very next line.
        group = AppGroupManager.getGroup(getIntent().getStringExtra(getString(R.string.entity_id_extra)));
        // Snapshot of the members at open or at the last save. saveGroup drops those still in the
        // group and unlocks the rest. For example, members {a,b,c} at open and {b,c,d} now leave
        // {a}, which goes to removeApps.
        pendingApps = new ArrayList<>();
        pendingApps.addAll(group.getMembers());
        selectedColor = getResources().getColor(R.color.default_blue);
        unselectedColor = getResources().getColor(R.color.text_dark_gray);
        setupViews();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        appsTabFragment = new AppsListFragment();
        // Tab order matters: position 0 is the apps tab, the only one where the add-apps button is
        // shown.
        pagerAdapter = new TabPagerAdapter(this,
                new TabInfo(appsTabFragment, getString(R.string.apps), R.drawable.apps),
                new TabInfo(new ConfigureLockFragment(), getString(R.string.settings_tab_title), R.drawable.settings));
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // setupWithViewPager creates the tabs from the adapter's count, so it must run before the
        // loop gives them custom views.
        tabLayout.setupWithViewPager(viewPager);
        // custom tab views with icon and label
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // This listener moves the pager itself, so tapping a tab changes the page.
                viewPager.setCurrentItem(position);
                animateFab(position != 0);
                pagerAdapter.updateTabColor(tab.getCustomView(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.updateTabColor(tab.getCustomView(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void animateFab(boolean hide) {
        if (hide && !fabHidden) {
            // Hiding shrinks the button to scale 0 and makes it INVISIBLE when the animation ends.
            // Showing makes it VISIBLE at the start and grows it back with an overshoot.
            addAppsButton.animate().scaleX(0).scaleY(0).setDuration(fabAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            addAppsButton.setVisibility(View.INVISIBLE);
                        }
                    });
            fabHidden = true;
        } else if (!hide && fabHidden) {
            addAppsButton.animate().scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator())
                    .setDuration(fabAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            addAppsButton.setVisibility(View.VISIBLE);
                        }
                    });
            fabHidden = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a dialog or another activity takes over, so edits
        // are stored without an explicit save.
        if (saveOnPause) {
            saveGroup();
        }
    }

    private void saveGroup() {
        // An app sent in delete_intent_extra (its lock tapped in the apps list) leaves the group
        // at the first save, so it is unlocked below with the other removed apps.
        String deletePackage = getIntent().getStringExtra(getString(R.string.delete_intent_extra));
        if (deletePackage != null) {
            group.removeMember(deletePackage);
            // The extra is removed so that a member re-added after this first save is not dropped
            // again on a later pause.
            getIntent().removeExtra(getString(R.string.delete_intent_extra));
        }
        for (String packageName : group.getMembers()) {
            if (pendingApps.contains(packageName)) {
                pendingApps.remove(packageName);
            }
        }
        // The group is stored first; only then are the apps that left it unlocked.
        AppGroupManager.saveGroup(group);
        if (pendingApps != null && !pendingApps.isEmpty()) {
            LockedAppManager.removeApps(pendingApps);
        }
        // Fresh snapshot, so the next save compares against what was just stored and does not
        // unlock the same apps twice.
        pendingApps = new ArrayList<>(group.getMembers());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);
        // Both menus go into the same Menu: edit and delete from the details menu, plus the search
        // item.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // the add-apps overlay asks for the menu again when it is added: its search stays shown
        searchMenuItem.setVisible(groupAppsFragment != null && groupAppsFragment.isAdded());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing still triggers onPause, so the group is saved on the way out.
                finish();
                result = true;
                break;
            case R.id.action_edit:
                LayoutInflater inflater = LayoutInflater.from(this);
                View customEditText = inflater.inflate(R.layout.edit_group_name_layout, null);
                final EditText nameEdit = (EditText)customEditText.findViewById(R.id.edit);
                // The current label is shown only as a hint, so the field starts empty.
                nameEdit.setHint(group.getLabel());
                BrariliaDialog.Builder brariliaDialog = new BrariliaDialog.Builder(this)
                        .setTitle(R.string.empty_name_desc).setCancelButton()
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String newName = nameEdit.getEditableText().toString();
                                // An empty entry does nothing and the name stays unchanged.
                                if (!TextUtils.isEmpty(newName)) {
                                    // The same lookup used with the entity id in onCreate is given
                                    // the new name; a non-null result means the name is taken, and
                                    // a snackbar is shown.
                                    GroupLockRule group = AppGroupManager.getGroup(newName);
                                    if (group == null) {
                                        // Renaming removes the entry stored under the old label,
                                        // sets the new value on the group, stores it again and
                                        // redraws the header.
                                        AppGroupManager.removeGroupByName(GroupDetailsActivity.this.group.getLabel());
                                        GroupDetailsActivity.this.group.setPackageName(newName);
                                        AppGroupManager.saveGroup(GroupDetailsActivity.this.group);
                                        updateHeader();
                                    } else {
                                        Snackbar.make(coordinatorLayout, R.string.change_group_name_title, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .addCustomView(customEditText);
                brariliaDialog.show(getSupportFragmentManager());
                result = true;
                break;
            case R.id.action_delete:
                showDeleteDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showDeleteDialog() {
        String msg = getString(R.string.delete_group_content);
        // Mode 0 is the one updateLockStatus shows as unlocked. Any other mode adds a note about
        // apps becoming unlocked.
        if (group.getMode() != 0) {
            msg += " " + getString(R.string.delete_group_apps_unlocked_content);
        }
        BrariliaDialog.Builder brariliaDialog = new BrariliaDialog.Builder(this)
                .setTitle(R.string.delete_group_title).setMessage(msg).setCancelButton()
                .setPositiveButton(R.string.delete, this);
        brariliaDialog.show(getSupportFragmentManager());
    }

    private void setupViews() {
        addAppsButton = (FloatingActionButton)findViewById(R.id.btn_add_apps);
        addAppsButton.setOnClickListener(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar title is blanked; the header views show the group's name instead.
        toolbar.setTitle("");
        findViewById(R.id.iv_app_icon).setVisibility(View.GONE);
        findViewById(R.id.tv_group_icon).setVisibility(View.VISIBLE);
        nameView = (TextView)findViewById(R.id.tv_name);
        groupIconView = (TextView)findViewById(R.id.tv_group_icon);
        groupColors = getResources().getIntArray(R.array.group_colors);

        updateHeader();
        lockStatusView = (TextView)findViewById(R.id.tv_lock_status);
        lockStatusView.setVisibility(View.VISIBLE);
        updateLockStatus();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateLockStatus() {
        // Only modes 0 to 3 are mapped. Any other value leaves the previous text unchanged.
        switch (group.getMode()) {
            case 0:
                lockStatusView.setText(R.string.unlocked);
                break;
            case 1:
                lockStatusView.setText(R.string.pass_lock);
                break;
            case 2:
                lockStatusView.setText(R.string.scheduled_lock);
                break;
            case 3:
                lockStatusView.setText(R.string.geo_lock);
                break;
        }
    }

    private void updateHeader() {
        nameView.setText(group.getLabel());

        // The badge is the label's first character, upper-cased; for example "work" gives "W". The
        // label must not be empty, or substring throws.
        groupIconView.setText(group.getLabel().substring(0, 1).toUpperCase());
        final GradientDrawable circleDrawable = (GradientDrawable)groupIconView.getBackground();
        // The circle color is chosen by group id; for example, id 2 picks the third entry of
        // group_colors.
        circleDrawable.setColor(groupColors[group.getGroupId()]);
    }

    private void openAddApps() {
        FragmentManager fm = getSupportFragmentManager();
        // The overlay fragment is created once and reused each time the button is pressed.
        if (groupAppsFragment == null) {
            groupAppsFragment = new SearchAppsFragment();
        }
        animateFab(true);
        // The back stack entry lets back return to the tabs. executePendingTransactions adds the
        // fragment at once, so isAdded checks, such as in onCreateOptionsMenu, already see it.
        fm.beginTransaction().replace(R.id.main_content, groupAppsFragment, SearchAppsFragment.TAG).addToBackStack("activityGroupDetails").commit();
        fm.executePendingTransactions();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_apps:
                openAddApps();
                break;
            case R.id.btn_positive:
                AppGroupManager.removeGroupByName(group.getLabel());
                TrackingEvents.logEvent(TrackingEvents.groupDeletedEvent);
                // Keeps the pause that follows finish from saving the deleted group again.
                saveOnPause = false;
                finish();
                break;
        }

    }

    @Override
    public void onSearchReady() {
        // Called when the search overlay is ready, which hands it the group to work on.
        if (groupAppsFragment != null) {
            groupAppsFragment.setDataStore(group);
        }
    }

    @Override
    public void setSearchListener(SearchView.OnQueryTextListener listener) {
        // searchView is null until the options menu is created, and a listener set before then is
        // dropped.
        if (searchView != null) {
            searchView.setOnQueryTextListener(listener);
        }
    }

    @Override
    public LockRule getData() {
        return group;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void save() {
        // Only the status text is refreshed; the group itself is persisted in onPause.
        updateLockStatus();
    }

    @Override
    public void onAppsListReady(AppsListFragment appsList) {
        Intent intent = getIntent();
        int selectedTab;
        if (intent.hasExtra("extra_starting_tab")) {
            // Optional tab to open on, defaulting to 0. It must be 0 or 1, or getTabAt returns
            // null.
            selectedTab = intent.getIntExtra("extra_starting_tab", 0);
        } else {
            selectedTab = 0;
        }
        tabLayout.getTabAt(selectedTab).select();
        appsList.setDataStore(group);
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means the add-apps overlay was popped. The button is restored
        // according to the selected tab, the list reloads to show any added apps, and search is
        // hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            animateFab(tabLayout.getSelectedTabPosition() != 0);
            appsTabFragment.loadApps();
            searchMenuItem.setVisible(false);
        } else if (groupAppsFragment != null && groupAppsFragment.isAdded()) {
            searchMenuItem.setVisible(true);
        }
    }

    /**
     * Pairs a tab's fragment with its title and icon for the adapter and for createTabView.
     */
    private static class TabInfo {
        public Fragment fragment;
        public String title;
        public int iconRes;

        public TabInfo(Fragment fragment, String title, int iconRes) {
            this.fragment = fragment;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    /**
     * The fragments are supplied once at construction and returned by position, so each position
     * always maps to the same fragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabInfo[] tabs;

        public TabPagerAdapter(FragmentActivity activity, TabInfo... configTabs) {
            super(activity.getSupportFragmentManager());
            tabs = configTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the array returns null.
            return position >= 0 && position < tabs.length ? tabs[position].fragment : null;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        public View createTabView(int position) {
            // The holder stored in the tag lets updateTabColor reach the label and icon without
            // looking them up again.
            View parent = LayoutInflater.from(self()).inflate(R.layout.tab_custom_layout, null);
            TextView tabLabel = (TextView)parent.findViewById(R.id.text);
            tabLabel.setText(tabs[position].title);
            ImageView tabIcon = (ImageView)parent.findViewById(R.id.icon);
            tabIcon.setImageResource(tabs[position].iconRes);
            TabViewHolder holder = new TabViewHolder();
            holder.position = position;
            holder.icon = tabIcon;
            holder.label = tabLabel;
            parent.setTag(holder);
            return parent;
        }

        public void updateTabColor(View customView, boolean selected) {
            TabViewHolder holder = (TabViewHolder)customView.getTag();
            holder.label.setTextColor(selected ? selectedColor : unselectedColor);
            if (selected) {
                // SRC_IN tints the whole icon in the selected color, and a null filter restores
                // its own colors.
                holder.icon.getDrawable().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
            } else {
                holder.icon.getDrawable().setColorFilter(null);
            }
        }

        class TabViewHolder {
            public int position;
            public TextView label;
            public ImageView icon;
        }
    }
}
