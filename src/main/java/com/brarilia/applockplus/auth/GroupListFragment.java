/*
 * Hosts the list of lock groups. onCreateView creates a GroupListPresenter bound to this fragment,
 * every resume asks it to load the groups, and setAdapter installs the adapter to show. Row and
 * lock-icon taps are passed to the presenter with the group's position, unless Pokemon mode is on,
 * in which case only a warning appears.
 */
package com.brarilia.applockplus.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.lockcallbacks.LockHost;
import com.brarilia.applockplus.presenters.GroupListPresenter;
import com.brarilia.applockplus.utils.PokemonMode;

/**
 * Lists the lock groups through GroupListPresenter. The int passed to the LockHost callbacks is
 * the group's position in the list.
 */
public class GroupListFragment extends Fragment implements LockHost {

    private RecyclerView groupList;
    /**
     * Created together with the view, so a recreated view also gets a new presenter.
     */
    private GroupListPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_lock_list, container, false);
        groupList = (RecyclerView) result.findViewById(R.id.app_list);
        // The presenter must exist before onResume calls loadGroups, which is why it is created
        // here and not later.
        presenter = new GroupListPresenter(this);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Groups are reloaded on every resume, so changes made on other screens show up.
        presenter.loadGroups();
    }

    /**
     * groupList is set in onCreateView, so this needs the view to exist. The layout manager and
     * animator are set again on each call, along with the adapter.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        groupList.setAdapter(adapter);
        groupList.setLayoutManager(new LinearLayoutManager(getContext()));
        groupList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * A tap on a group's lock icon. Any group action is blocked with a warning while Pokemon mode
     * is on.
     */
    @Override
    public void onLockIconClicked(int position) {
        if (PokemonMode.isPokeModeOn(getContext())) {
            PokemonMode.showPokeModeWarning(getContext());
        } else {
            presenter.onGroupLockIconClicked(position);
        }
    }

    /**
     * A normal click on a group, blocked in the same way while Pokemon mode is on.
     */
    @Override
    public void onRowClicked(int position) {
        if (PokemonMode.isPokeModeOn(getContext())) {
            PokemonMode.showPokeModeWarning(getContext());
        } else {
            presenter.onGroupClicked(position);
        }
    }
}
