/*
 * Drives the app lock list: a background AsyncTask gathers installed apps, pairs each with its
 * saved lock rule from LockedAppManager, and hands the result to an AppListAdapter shown by the
 * fragment. The apps list object given to the adapter in init is later only cleared and refilled,
 * so the adapter keeps working on the same reference. Taps toggle a lock in place, open the group
 * screen, or start the configure activity and read its result back through selectedIndex. Rule
 * changes from EventBus are applied at once, or deferred through reloadAfterLoad while a load is
 * running. onResume reloads the whole list when the stored package-list time differs from
 * lastRefreshTime.
 */
package com.brarilia.applockplus.presenters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ActivityMain;
import com.brarilia.applockplus.activities.ConfigureAppLockActivity;
import com.brarilia.applockplus.activities.GroupDetailsActivity;
import com.brarilia.applockplus.adapters.AppListAdapter;
import com.brarilia.applockplus.auth.LockListFragment;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.state.RulesChangedEvent;
import com.brarilia.common.constants.RecommendedAppMessages;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class AppListPresenter {
    private final String TAG = AppListPresenter.class.getSimpleName();

    // UI variables
    private Context context;
    /**
     * Fragment that supplies the Context, hosts the adapter, is the target of
     * startActivityForResult and gives access to the owning activity.
     */
    private LockListFragment view;
    private ProgressDialog loadingDialog;

    // adapter related
    private List<PackageLockRule> apps;
    /**
     * Created in init; refreshList, applyLockState, refreshAppData and onAppsLoaded all use it, so
     * init must run before any of them.
     */
    private AppListAdapter adapter;

    // instance state
    private final String editedIndexKey = "edited_app_index";
    /**
     * Row whose configure screen was last opened; onActivityResult reads it to know which item to
     * update, and it is kept across recreation through the Bundle.
     */
    private int selectedIndex;

    // refresh policy related
    private boolean reloadOnResume = true;
    /**
     * Set when a RulesChangedEvent arrives before the current load has finished; onAppsLoaded
     * applies the pending changes once and clears it.
     */
    private boolean reloadAfterLoad = false;
    /**
     * Package-list change time read from AppPrefs when the last load started; onResume compares it
     * with the stored value to spot installs or removals.
     */
    private long lastRefreshTime;

    // apps queries
    private AppLoadTask loadTask;


    public AppListPresenter(LockListFragment view) {
        this.view = view;
        this.context = view.getContext();
    }

    /**
     * On a restore where the list object already exists, only selectedIndex is read back and the
     * list is kept; otherwise a new empty list is made. The adapter then wraps that same list, the
     * dialog is built, and a load starts.
     */
    public void init(Bundle savedInstanceState) {
        if (savedInstanceState != null && apps != null) {
            selectedIndex = savedInstanceState.getInt(editedIndexKey);
        } else {
            apps = new ArrayList<>();
        }

        adapter = new AppListAdapter(view, apps);
        view.setAdapter(adapter);

        loadingDialog = new ProgressDialog(context);
        // Cannot be dismissed by the user; it is closed by onAppsLoaded or onPause through
        // hideLoading.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(context.getString(R.string.Loading));

        loadApps();
    }

    /**
     * Subscribes this object so onEventMainThread receives RulesChangedEvent; each call should be
     * paired with unregister.
     */
    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void saveState(Bundle outState) {
        // save the last edited item index
        outState.putInt(editedIndexKey, selectedIndex);
    }

    public void onPause() {
        hideLoading();
    }

    /**
     * When the adapter exists and reloadOnResume is set, lock states are re-read from
     * LockedAppManager; otherwise the flag is turned back on for the next resume. A full reload is
     * checked separately below.
     */
    public void onResume() {
        if (adapter != null && reloadOnResume) {
            refreshAppData();
        } else {
            reloadOnResume = true;
        }

        // Example: a load started at time T, then an app was installed so the prefs now hold T2;
        // since T2 differs from T, loadApps runs again and records T2.
        final long currentRefreshTime = AppPrefs.getPackageListChangedTime(context);
        if (lastRefreshTime != currentRefreshTime) {
            // refresh the list in case there is a new app or one was removed
            loadApps();
        }
    }

    public void refreshList() {
        // TODO: instead of calling notifyDataSetChanged, change only the item at selectedIndex
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles only request code 13, the code openConfigureActivity uses. The mode saved by the
     * configure screen is copied into the row at selectedIndex, or 0 when no rule was saved, and
     * only that row is redrawn. The empty check keeps an unloaded list from being indexed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 13 && apps != null && !apps.isEmpty()) {
            String packageId = apps.get(selectedIndex).getPackageId();
            PackageLockRule appInfo = LockedAppManager.getLockedApps().get(packageId);
            if (appInfo != null) {
                apps.get(selectedIndex).setMode(appInfo.getMode());
            } else {
                apps.get(selectedIndex).setMode(0);
            }

            adapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * The mode is set on the object held in the list, the row is redrawn, and the rule is then
     * persisted through LockedAppManager.
     */
    private void applyLockState(int mode, int itemIndex, PackageLockRule appInfo) {
        // set lock mode and save
        appInfo.setMode(mode);

        // update the state of the item
        adapter.notifyItemChanged(itemIndex);
        LockedAppManager.saveAppInfo(appInfo);
    }

    private void openConfigureActivity(String packageId, String profileName) {
        final Intent intent = new Intent(context, ConfigureAppLockActivity.class);
        intent.putExtra(context.getString(R.string.entity_id_extra), packageId);
        intent.putExtra("GROUP_ID", profileName);
        view.startActivityForResult(intent, 13);
    }

    /**
     * Three outcomes: an app with a non-empty profile name opens the group details on tab 1; a
     * locked app (mode not 0) is unlocked to 0; an unlocked app gets its saved mode back, or the
     * configure screen when the saved mode is 0. Example: mode 0 with saved mode 2 becomes mode 2
     * without leaving the list.
     */
    public void onItemClicked(int itemIndex) {
        final PackageLockRule appInfo = apps.get(itemIndex);
        final String groupId = appInfo.getProfileName();

        if (!TextUtils.isEmpty(groupId)) {
            // if the app is in a group, open group page
            Intent intent = new Intent(context, GroupDetailsActivity.class);
            intent.putExtra(context.getString(R.string.entity_id_extra), groupId);
            intent.putExtra("extra_starting_tab", 1);

            // when coming from app detail, send package id to delete from group on done
            final GroupLockRule groupLockRule = AppGroupManager.getGroup(groupId);
            // Only a locked group (mode not 0) gets the package id extra; an unlocked group opens
            // without it.
            if (groupLockRule.getMode() != 0) {
                intent.putExtra(context.getString(R.string.delete_intent_extra), appInfo.getPackageId());
            }

            context.startActivity(intent);
        } else {
            if (appInfo.getMode() != 0) {
                applyLockState(0, itemIndex, appInfo);
            } else {
                // get last lock mode, if there is one
                int lockMode = appInfo.getSavedMode();
                if (lockMode != 0) {
                    // apply last used lock mode
                    applyLockState(lockMode, itemIndex, appInfo);
                } else {
                    // open configuration activity
                    selectedIndex = itemIndex;
                    openConfigureActivity(appInfo.getPackageId(), appInfo.getProfileName());
                }
            }
        }
    }

    /**
     * Manage an edit item on view item
     */
    public void onItemEditClicked(int itemIndex) {
        // Opens the configure screen regardless of lock mode or group membership, unlike
        // onItemClicked.
        final PackageLockRule app = apps.get(itemIndex);
        selectedIndex = itemIndex;
        openConfigureActivity(app.getPackageId(), app.getProfileName());
    }

    /**
     * Refresh lock state if another screen modifies a PackageLockRule
     */
    private void refreshAppData() {
        // Saved rules are copied into the list's own objects, profile name included, rather than
        // replacing them, so the adapter keeps the same items; an app with no saved rule is reset.
        // The whole list is redrawn afterwards.
        HashMap<String, PackageLockRule> lockedApps = LockedAppManager.getLockedApps();

        for (PackageLockRule app : apps) {
            PackageLockRule lockedRule = lockedApps.get(app.getPackageId());
            if (lockedRule == null) {
                // reset app
                app.reset();
            } else {
                app.copyFrom(lockedRule);
                app.setProfileName(lockedRule.getProfileName());
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Load installed apps list in the background: recommended apps first, then the others sorted by name.
     * Also load info about locked apps
     */
    private void loadApps() {
        // Taken before the task starts, so onResume compares against the state at load start.
        lastRefreshTime = AppPrefs.getPackageListChangedTime(context);

        // Every call makes a new task, and loadTask always points at the newest one, which
        // onEventMainThread checks.
        loadTask = new AppLoadTask(this);
        loadTask.execute();
    }

    private void showLoading() {
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void onEventMainThread(RulesChangedEvent event) {
        // EventBus delivers this on the main thread. Changes are applied now only when the latest
        // task has finished; while it is pending or running, and also while loadTask is still
        // null, only the flag is set.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // No async load is in progress. Apply the changes now.
            refreshAppData();
        } else {
            // when the data will load, apply the changes
            reloadAfterLoad = true;
        }
    }

    /**
     * Called on the main thread from onPostExecute. The contents are replaced in place so the
     * adapter's list reference stays valid.
     */
    private void onAppsLoaded(List<PackageLockRule> finalList) {
        if (apps != null) {
            apps.clear();
            apps.addAll(finalList);
            adapter.notifyDataSetChanged();
            hideLoading();

            // apply lock changes that came in while loading
            if (reloadAfterLoad) {
                refreshAppData();
                reloadAfterLoad = false;
            }

            // After each completed load, an ActivityMain host is asked to run tryShowFtu.
            FragmentActivity owner = view.getActivity();
            if (owner instanceof ActivityMain) {
                ((ActivityMain)owner).tryShowFtu();
            }
        }
    }

    /**
     * Async task used to query app list
     */
    private static class AppLoadTask extends AsyncTask<Void, Void, List<PackageLockRule>> {

        /**
         * A weak reference lets the presenter be collected while the task runs; each callback
         * checks for null and then does nothing.
         */
        WeakReference<AppListPresenter> presenterRef;
        /**
         * Application context captured on the main thread in onPreExecute and used by the
         * background query.
         */
        private Context appContext;

        public AppLoadTask(AppListPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        protected void onPreExecute() {
            if (presenterRef != null) {
                AppListPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    appContext = presenter.context.getApplicationContext();
                    presenter.showLoading();
                }
            }
        }

        @Override
        protected List<PackageLockRule> doInBackground(Void... params) {
            // A cleared weak reference stays cleared, so when this returns null, deliverApps finds
            // no presenter either and the null never reaches onAppsLoaded.
            if (presenterRef != null && presenterRef.get() != null) {
                return queryInstalledApps();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<PackageLockRule> result) {
            deliverApps(result);
        }

        protected void deliverApps(List<PackageLockRule> finalList) {
            if (presenterRef != null) {
                AppListPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.onAppsLoaded(finalList);
                }
            }
        }

        /**
         * Recommended packages are kept in the order the PackageManager lists them and need no
         * launch intent. Other packages are kept only when they have a launch intent and are not
         * this app, then sorted and appended. Saved rules from LockedAppManager are reused when
         * present, and a new rule with mode 0 is built otherwise.
         */
        private List<PackageLockRule> queryInstalledApps() {
            final PackageManager pm = appContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            final List<PackageLockRule> allApps = new ArrayList<PackageLockRule>();
            final List<PackageLockRule> otherApps = new ArrayList<PackageLockRule>();

            HashMap<String, PackageLockRule> lockedApps = LockedAppManager.getLockedApps();
            for (ApplicationInfo app : packages) {
                String packageName = app.packageName;
                String userFriendlyName = pm.getApplicationLabel(app).toString();

                // recommended apps are listed first
                if (RecommendedAppMessages.containsPackage(packageName)) {
                    PackageLockRule appInfo = lockedApps.get(packageName);
                    if (appInfo == null) {
                        appInfo = new PackageLockRule(packageName, 0, userFriendlyName,
                                RecommendedAppMessages.getMessage(appContext, packageName));
                    }

                    // A reused rule with an empty title has the label (passed to setPackageName)
                    // and the recommended message filled in.
                    if (TextUtils.isEmpty(appInfo.getTitle())) {
                        appInfo.setPackageName(userFriendlyName);
                        appInfo.setDescription(RecommendedAppMessages.getMessage(appContext, packageName));
                    }

                    allApps.add(appInfo);
                } else {
                    if (!appContext.getPackageName().equals(packageName)) {
                        // add to general list
                        Intent intent = pm.getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            PackageLockRule appInfo = lockedApps.get(packageName);
                            if (appInfo == null) {
                                appInfo = new PackageLockRule(packageName, 0, userFriendlyName);
                            } else {
                                appInfo.setPackageName(userFriendlyName);
                            }

                            otherApps.add(appInfo);
                        }
                    }
                }
            }

            // Example: recommended apps R1 and R2 come first as listed, then the other apps follow
            // in LockRule.NAME_ORDER.
            Collections.sort(otherApps, LockRule.NAME_ORDER);
            allApps.addAll(otherApps);

            return allApps;
        }

    }
}
