package com.brarilia.applockplus.presenters;

import android.content.Intent;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.GroupDetailsActivity;
import com.brarilia.applockplus.adapters.GroupListAdapter;
import com.brarilia.applockplus.auth.GroupListFragment;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.managers.AppGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupListPresenter {

    /** group data */
    private List<GroupLockRule> groups = new ArrayList<>();

    /** adapter and view */
    private GroupListAdapter adapter;
    private GroupListFragment view;


    public GroupListPresenter(GroupListFragment view) {
        this.view = view;
    }

    /**
     * Groups are copied out of the manager's map into a new sorted list, and a new adapter is
     * built on each call.
     */
    public void loadGroups() {
        groups = new ArrayList<>(AppGroupManager.getGroups().values());
        Collections.sort(groups, LockRule.NAME_ORDER);

        adapter = new GroupListAdapter(view, groups);
        view.setAdapter(adapter);
    }

    /**
     * Open details page for a given group. This displays the group's apps list
     */
    private void openGroupApps(int index) {
        Intent intent = new Intent(view.getActivity(), GroupDetailsActivity.class);
        intent.putExtra(view.getString(R.string.entity_id_extra), groups.get(index).getLabel());
        // Tab 0 lists the group's apps. openGroupMembers uses tab 1 for member selection.
        intent.putExtra("extra_starting_tab", 0);
        view.startActivity(intent);
    }

    /**
     * Open details page for a given group. This displays members selection list
     */
    private void openGroupMembers(int index) {
        Intent intent = new Intent(view.getActivity(), GroupDetailsActivity.class);
        intent.putExtra(view.getString(R.string.entity_id_extra), groups.get(index).getLabel());
        intent.putExtra("extra_starting_tab", 1);
        view.startActivity(intent);
    }

    /**
     * Open group details activity
     */
    public void onGroupClicked(int index) {
        openGroupApps(index);
    }

    /**
     * A tap on the lock icon toggles the lock. Locked goes to mode 0, unlocked reuses the saved
     * mode, and with no saved mode the members tab opens so one can be configured.
     */
    public void onGroupLockIconClicked(int index) {
        GroupLockRule group = groups.get(index);
        if (group.getMode() != 0) {
            group.setMode(0);
            applyGroupLockState(0, index, group);
        } else {
            // reuse the last lock mode, if there is one
            int lockMode = group.getSavedMode();
            if (lockMode != 0) {
                group.setMode(lockMode);
                applyGroupLockState(lockMode, index, group);
            } else {
                openGroupMembers(index);
            }
        }
    }

    /**
     * Mode is set and the row redrawn before the group is saved.
     */
    private void applyGroupLockState(int mode, int position, GroupLockRule rule) {
        // set lock mode and save
        rule.setMode(mode);

        // update the state of the item
        adapter.notifyItemChanged(position);
        AppGroupManager.saveGroup(rule);
    }

}
