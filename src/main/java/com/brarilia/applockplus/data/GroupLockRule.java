package com.brarilia.applockplus.data;

import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;

import java.util.ArrayList;

/**
 * This defines lock rules for groups of apps
 *
 */
public class GroupLockRule extends LockRule {

    private ArrayList<String> members;

    private int groupId;

    /**
     * Creates a new unlock rule.
     *
     * @param groupName the group name
     */
    public GroupLockRule(String groupName) {
        this(groupName, 0);

    }

    /**
     * Creates a new lockrule with the specified mode
     *
     * @param profileName the profile name
     * @param mode        the lock mode
     */
    public GroupLockRule(String profileName, int mode) {
        // -1 asks the main constructor to pick a group id at random.
        this(profileName, -1, null, mode, 0, null, null);
    }

    /**
     * Creates a new lockrule with the specified mode
     *
     * @param label    the app pacakge or group name
     * @param groupId  The id of the group, or -1 to pick a random one
     * @param members  the members of the group app
     * @param mode     the lock mode
     * @param geoFence the fences lock rule
     * @param schedule the scheduled lock rule
     */
    public GroupLockRule(String label, int groupId, ArrayList<String> members, int mode, int savedMode, ArrayList<GeoFence> geoFence, CurfewSchedule schedule) {
        super(label, mode, savedMode, geoFence, schedule);

        if (members == null) {
            this.members = new ArrayList<>();
        } else {
            // The given list is stored as is, not copied, so the caller's list and this group
            // share members.
            this.members = members;
        }

        if (groupId == -1) {
            // The cast truncates, so the id falls in 0 to maxGroups - 2. With maxGroups 10 that is
            // 0 to 8.
            groupId = (int) (Math.random() * (AppGroupManager.maxGroups - 1));
        }
        this.groupId = groupId;
    }

    public boolean hasMember(String namespace) {
        return members.contains(namespace);
    }

    public void removeMember(String namespace) {

        members.remove(namespace);
        // Removes the locked-app entry only if one exists, while removeMemberCompletely calls
        // removeApp unconditionally.
        if(LockedAppManager.getLockedApps().containsKey(namespace)) {
            LockedAppManager.removeApp(namespace);
        }
    }

    public void addMember(String namespace) {
        members.add(namespace);
    }

    public void removeMemberCompletely(String member) {
        members.remove(member);
        LockedAppManager.removeApp(member);
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public int getGroupId() {
        return groupId;
    }
}
