/*
 * Hosts the list of lockable apps and passes list events and lifecycle steps to an
 * AppListPresenter, which receives this fragment as its LockHost. The presenter is built in
 * onCreateView and restored from the saved bundle, and getContext hands it the activity. It is
 * registered in onStart and unregistered in onStop, while resume, pause, saved state and activity
 * results are forwarded one to one. Clicks on a row or its lock icon only show a warning while
 * isPokeModeOn reports true.
 */
package com.brarilia.applockplus.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.lockcallbacks.LockHost;
import com.brarilia.applockplus.presenters.AppListPresenter;
import com.brarilia.applockplus.utils.PokemonMode;

public class LockListFragment extends Fragment implements LockHost {
    private static final String logTag = LockListFragment.class.getSimpleName();
    private RecyclerView listView;
    private AppListPresenter presenter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lock_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.app_list);
        presenter = new AppListPresenter(this);
        presenter.init(savedInstanceState);

        return rootView;
    }

    /**
     * Returns the group icon text view of the first attached row, or null when the list is missing
     * or empty, or when that icon has no text; the first child is expected to contain
     * tv_group_icon, because the looked-up view is read directly.
     */
    public View findGroupIconView() {
        TextView groupIconView = null;

        if (listView != null && listView.getChildCount() > 0) {
            groupIconView = (TextView) listView.getChildAt(0).findViewById(R.id.tv_group_icon);

            if (TextUtils.isEmpty(groupIconView.getText())) {
                groupIconView = null;
            }
        }
        return groupIconView;
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onLockIconClicked(int position) {
        if (PokemonMode.isPokeModeOn(getActivity()))
            PokemonMode.showPokeModeWarning(getActivity());
        else
            presenter.onItemClicked(position);
    }

    @Override
    public void onRowClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // dropped before they reach the presenter.
        if (PokemonMode.isPokeModeOn(getActivity()))
            PokemonMode.showPokeModeWarning(getActivity());
        else if (position >= 0)
            presenter.onItemEditClicked(position);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Presenter state is written before super so it lands in the same bundle that init later
        // receives.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.register();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call installs a fresh vertical LinearLayoutManager and a default item animator along
     * with the adapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setItemAnimator(new DefaultItemAnimator());
    }

    public void reloadList() {
        // The presenter only exists after onCreateView, so calls made before the view is created
        // are ignored.
        if (presenter != null)
            presenter.refreshList();
    }
}
