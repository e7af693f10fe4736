/*
 * Shows the members of a group lock rule as a list with swipe-to-remove and undo. The host
 * activity must implement AppsListCallback and is told once the views are bound, so setDataStore
 * (and so loadApps) should follow that point. LoadAppsTask resolves app labels off the UI thread,
 * then toggles the loading and empty views and hands the rules to showApps. A swiped row leaves
 * the adapter at once, but it leaves the data store only when the undo snackbar times out or is
 * swiped away, or when another row is swiped.
 */
package com.brarilia.applockplus.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.adapters.AppListAdapter;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.lockcallbacks.LockHost;
import com.brarilia.applockplus.ui.SwipeRevealHelper;
import com.brarilia.applockplus.utils.AppInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as lock host and swipe listener for the adapter built in showApps.
 */
public class AppsListFragment extends Fragment implements LockHost , SwipeRevealHelper.SwipeActionListener {

    public interface AppsListCallback {
        void onAppsListReady(AppsListFragment fragment);
    }

    private GroupLockRule dataStore;
    private AppsListCallback callback;
    private AppListAdapter adapter;
    /**
     * Adapter position of the removal still waiting in the undo snackbar; -1 means none is
     * pending.
     */
    private int lastRemovedIndex = -1;
    /**
     * Rule removed from the adapter but not yet from dataStore; null when nothing is pending.
     */
    private PackageLockRule lastRemovedApp;

    private RecyclerView list;
    private View emptyView;
    private View loadingBar;
    /**
     * Set by showApps, after which setDataStore ignores further stores.
     */
    private boolean appsLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so a host without the callback cannot reach onViewCreated and hit
        // a null callback.
        if (!(context instanceof AppsListCallback)) {
            throw new IllegalArgumentException("Activity containing " + AppsListFragment.class.getSimpleName() +
                    " should implement Callback interface");
        }
        callback = (AppsListCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingBar = view.findViewById(R.id.loading_bar);
        list = (RecyclerView) view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty_list);

        // Runs after all three views are found, so a host that loads apps from this callback finds
        // loadingBar, list and emptyView ready.
        callback.onAppsListReady(this);
    }

    @Override
    public void onLockIconClicked(int position) {

    }

    @Override
    public void onRowClicked(int position) {

    }

    public void loadApps() {
        // Needs dataStore set and the fragment attached, because the task's constructor reads
        // getContext().
        new LoadAppsTask(this, dataStore.getMembers()).execute();
    }

    public void setDataStore(GroupLockRule dataStore) {
        // A store given after the first load has been shown is dropped. Calls made while a load is
        // still running each start another task.
        if (!appsLoaded) {
            this.dataStore = dataStore;
            loadApps();
        }
    }

    public void showApps(List<PackageLockRule> lockRules) {
        // Sorts the caller's list in place before the adapter wraps it.
        Collections.sort(lockRules, LockRule.NAME_ORDER);
        adapter = new AppListAdapter(this, lockRules, AppListAdapter.MODE_LIST, this, null);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // The adapter's hint animations start half a second after the list is bound.
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.startHintAnimations();
            }
        }, 500);
        // Marks the load done only after the adapter is bound.
        appsLoaded = true;
    }

    /**
     * Static with a weak reference, so a pending task does not keep a destroyed fragment alive;
     * each callback checks that the fragment still exists.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, List<PackageLockRule>> {
        WeakReference<AppsListFragment> fragmentRef;
        /**
         * Application context, so the background label lookups never hold the fragment's activity.
         */
        Context appContext;
        List<String> packageNames;

        public LoadAppsTask(AppsListFragment fragment, List<String> packageNames) {
            fragmentRef = new WeakReference<>(fragment);
            appContext = fragment.getContext().getApplicationContext();
            this.packageNames = packageNames;
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef != null) {
                AppsListFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    fragment.showLoading(true);
                }
            }
        }

        @Override
        protected List<PackageLockRule> doInBackground(Void... params) {
            List<PackageLockRule> apps = new ArrayList<>();

            // A null or empty member list yields an empty result, which onPostExecute shows as the
            // empty view.
            if (packageNames != null && !packageNames.isEmpty()) {
                for (String packageName : packageNames) {
                    PackageLockRule app = new PackageLockRule(packageName, null);
                    // Stores the readable label for each package through setPackageName. The
                    // package id stays as given to the constructor.
                    app.setPackageName(AppInfoUtils.getAppLabel(appContext, packageName));
                    apps.add(app);
                }
            }
            return apps;
        }

        @Override
        protected void onPostExecute(List<PackageLockRule> results) {
            if (results != null && fragmentRef != null) {
                AppsListFragment fragment = fragmentRef.get();
                if(fragment != null) {

                    fragment.showLoading(false);
                    // Empty view and list are both driven from the same result, so an empty group
                    // shows the placeholder over an empty adapter.
                    fragment.showEmpty(results.isEmpty());
                    fragment.showApps(results);
                }
            }
        }
    }

    public void showLoading(boolean value) {
        loadingBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void showEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSwipeAction(boolean undoAction, View v) {
        // The swiped view's parent carries the row's AppViewHolder as its tag, which holds the
        // current adapter position.
        Object itemTag = ((View) v.getParent()).getTag();
        int position = ((AppListAdapter.AppViewHolder) itemTag).position;
        PackageLockRule currentAppInfo = adapter.getAppAt(position);

        if(currentAppInfo != null) {
            // Only one removal can wait for undo at a time. An earlier pending one is written to
            // dataStore before it is replaced, because its snackbar's dismissal does not commit
            // it.
            if (lastRemovedApp != null) {
                dataStore.removeMember(lastRemovedApp.getPackageId());
            }
            lastRemovedIndex = position;
            lastRemovedApp = currentAppInfo;
            // The row leaves the adapter now; dataStore keeps the member until the removal is
            // committed.
            adapter.removeApp(position);
            showUndoSnackbar();
        }
    }

    private void showUndoSnackbar() {
        Snackbar.make(getView(), R.string.removed_from_group, Snackbar.LENGTH_SHORT)
                .setAction(R.string.undo_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo puts the rule back at its old position and clears the pending
                        // state, so the later dismissal has nothing to commit.
                        adapter.insertApp(lastRemovedIndex, lastRemovedApp);
                        lastRemovedIndex = -1;
                        lastRemovedApp = null;
                    }
                })
                .setCallback(new Snackbar.Callback() {

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Only a swipe or a timeout commits the removal. Other dismiss events,
                        // such as the undo action, leave dataStore alone.
                        if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE
                                || event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                            if (lastRemovedApp != null) {
                                dataStore.removeMember(lastRemovedApp.getPackageId());
                                lastRemovedIndex = -1;
                                lastRemovedApp = null;
                            }
                        }
                    }
                })
                .show();
    }

}
