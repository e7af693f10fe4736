package com.brarilia.applockplus.web.models;

import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.google.gson.annotations.SerializedName;

/**
 * Model used for synchronizing the app locker status of an application.
 */
public class AppInfoBackendModel {
    @SerializedName("id")
    public String packageName;

    @SerializedName("appName")
    public String appName;

    @SerializedName("status")
    public int status;

    /**
     * Values sent in the "status" field. Any non-zero group or rule mode maps to locked.
     */
    public static int STATUS_UNLOCKED = 0;
    public static int STATUS_LOCKED = 1;

    public AppInfoBackendModel(PackageLockRule info) {
        // With a null rule every field keeps its default: both names stay null and status stays 0,
        // which means unlocked.
        if (info != null) {
            this.packageName = info.getPackageId();
            this.appName = info.getTitle();

            // When the rule has a profile name, the group's mode decides the status and the rule's
            // own mode is ignored.
            String groupName = info.getProfileName();
            if (groupName != null) {
                int groupMode = AppGroupManager.getGroupMode(groupName);
                status = (groupMode != 0) ? STATUS_LOCKED : STATUS_UNLOCKED;
            }
            else {
                status = (info.getMode() != 0) ? STATUS_LOCKED : STATUS_UNLOCKED;
            }
        }
    }

    public AppInfoBackendModel(String packageName, String appName, boolean locked) {
        this.packageName = packageName;
        this.appName = appName;
        this.status = locked ? STATUS_LOCKED : STATUS_UNLOCKED;
    }
}
