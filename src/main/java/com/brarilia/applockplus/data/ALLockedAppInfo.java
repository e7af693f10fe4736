package com.brarilia.applockplus.data;

import java.io.Serializable;
import java.util.HashSet;

/**
 * This class is used for storing the locked APP info
 *
 */
public class ALLockedAppInfo implements Serializable {

    /**
     * A fixed UID keeps earlier serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 0;

    private static final String TAG = ALLockedAppInfo.class
            .getSimpleName();

    /**
     * Sentinel for the idle timestamp meaning it has not been set.
     */
    private final long NO_TIMESTAMP = -1;

    private long mAppLastIdleTimestamp = NO_TIMESTAMP;

    private long mTimeoutPeriodThreshold;

    // indicated whether user unlocked this time or not.
    private boolean mUnlocked = false;

    // Using hash set for the reason of uniqueness
    // no two activities will be same
    public HashSet<String> mWhiteListedClassNameSet = new HashSet<String>();

    public HashSet<String> mLockedClassNameSet = new HashSet<String>();

    public HashSet<String> mLockedPathSet = new HashSet<String>();
}
