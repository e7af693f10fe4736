/*
 * Lists installed apps so members can be picked for a group lock rule. onCreateView starts
 * LoadInstalledAppsTask, which shows a progress dialog, builds and sorts the rules off the UI
 * thread, then publishes them through a GroupAppPickerAdapter bound to dataStore. The host
 * activity, when it implements SearchHost, gets the adapter as its query listener. onAttach and
 * publishResults each do this registration, so it happens whichever comes first.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.adapters.GroupAppPickerAdapter;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.constants.RecommendedAppMessages;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SearchAppsFragment extends Fragment {

    public static String TAG = SearchAppsFragment.class.getSimpleName();
    private ListView appList;
    private ProgressDialog progressDialog;
    private SearchHost host;
    private GroupAppPickerAdapter adapter;
    private GroupLockRule dataStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_search_apps, container, false);
        appList = (ListView) result.findViewById(R.id.app_list);
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until hideProgress runs after the results arrive.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.Loading));
        new LoadInstalledAppsTask(this).execute();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Notifies the host first, then registers the adapter at once if results were already
        // published before this attach.
        if (activity instanceof SearchHost) {
            ((SearchHost)activity).onSearchReady();
            host = (SearchHost)activity;

            if (adapter != null) {
                host.setSearchListener(adapter);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so publishResults after detaching does not hand the adapter to a gone host.
        host = null;
    }

    /**
     * Read only when the adapter is built in publishResults, so it must be set before the task
     * finishes to reach the adapter.
     */
    public void setDataStore(GroupLockRule dataStore) {
        this.dataStore = dataStore;
    }

    private static class LoadInstalledAppsTask extends AsyncTask<Void, Void, List<PackageLockRule>> {

        WeakReference<SearchAppsFragment> fragmentRef;

        public LoadInstalledAppsTask(SearchAppsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef != null) {
                SearchAppsFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    fragment.showProgress();
                }
            }
        }

        @Override
        protected List<PackageLockRule> doInBackground(Void... params) {
            if (fragmentRef != null) {
                SearchAppsFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    Context appContext = fragment.getActivity().getApplicationContext();
                    return queryInstalledApps(appContext);
                }
            }
            // Returns null when the fragment has been collected before the work starts.
            return null;
        }

        @Override
        protected void onPostExecute(List<PackageLockRule> lockRules) {
            if (fragmentRef != null) {
                SearchAppsFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    fragment.publishResults(lockRules);
                    fragment.hideProgress();
                }
            }
        }

        /**
         * Keeps a package if it is in RecommendedAppMessages, or if it has a launch intent and is
         * not this app itself.
         */
        private List<PackageLockRule> queryInstalledApps(Context appContext) {
            PackageManager pm = appContext.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<PackageLockRule> apps = new ArrayList<>();
            HashMap<String, PackageLockRule> lockedApps = LockedAppManager.getLockedApps();

            for(ApplicationInfo appInfo : packages) {
                String pkgID = appInfo.packageName;
                String label = pm.getApplicationLabel(appInfo).toString();
                if(RecommendedAppMessages.containsPackage(pkgID) ||
                        (!appContext.getPackageName().equals(pkgID) && pm
                                .getLaunchIntentForPackage(pkgID) != null)) {
                    // An already locked package reuses the rule from LockedAppManager; other
                    // packages get a new rule built with 0 and their label. In both cases
                    // setPackageName receives the current label.
                    PackageLockRule app = lockedApps.get(pkgID);
                    if(app == null) {
                        app = new PackageLockRule(pkgID,0,label);
                    } else {
                        app.setPackageName(label);
                    }
                    apps.add(app);
                }
            }
            Collections.sort(apps, LockRule.NAME_ORDER);
            return apps;
        }
    }

    private void publishResults(List<PackageLockRule> lockRules) {
        // Creates a new adapter on each publish, bound to the current dataStore.
        adapter = new GroupAppPickerAdapter(getActivity(), lockRules, dataStore);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(adapter);

        if (host != null) {
            host.setSearchListener(adapter);
        }
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void hideProgress() {
        // Dismisses only a dialog that exists and is showing, so a repeated call does nothing.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
