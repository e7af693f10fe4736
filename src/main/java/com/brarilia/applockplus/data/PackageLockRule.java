package com.brarilia.applockplus.data;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.PokemonMode;

import java.util.Collection;
import java.util.HashSet;

/**
 * individual lock rules for each app
 *
 */
public class PackageLockRule extends LockRule {

    private static final String TAG = PackageLockRule.class
            .getSimpleName();

    /**
     * The filter sets are always non-null. The constructor replaces null collections with empty
     * sets.
     */
    private HashSet<String> excludedClasses;
    private HashSet<String> includedClasses;
    private HashSet<String> classPaths;
    private String label;
    private String description;
    private boolean unlocked = false;
    private long unlockTimestamp = -1;

    private String profileName;

    public PackageLockRule(String packageName, GroupLockRule groupLockRule) {
        this(packageName, null, null, null, 0, null, null);
        if (groupLockRule != null)
            profileName = groupLockRule.getPackageName();
    }

    public PackageLockRule(String packageName, Collection<String> excludedClasses, Collection<String> includedClasses,
                           Collection<String> classPrefixList, int mode, Collection<GeoFence> geoFences, CurfewSchedule schedule) {
        this(packageName, excludedClasses, includedClasses, classPrefixList, mode, 0, null, geoFences, schedule);
    }

    public PackageLockRule(String packageName, int mode) {
        this(packageName, null, null, null, mode, null, null);
    }

    public PackageLockRule(String packageName, int mode, String label) {
        this(packageName, mode, label, null);
    }

    public PackageLockRule(String packageName, Collection<String> excludedClasses, Collection<String> includedClasses,
                           Collection<String> classPrefixes, int mode, int savedMode, String profileName, Collection<GeoFence> geoFences, CurfewSchedule schedule) {
        super(packageName, mode, savedMode, geoFences, schedule);
        // The super constructor has already run, but a null or empty package name still makes
        // construction fail.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("package name is null or empty");
        }

        if (excludedClasses != null) {
            this.excludedClasses = new HashSet<String>(excludedClasses);
        } else {
            this.excludedClasses = new HashSet<String>();
        }
        if (includedClasses != null) {
            this.includedClasses = new HashSet<String>(includedClasses);
        } else {
            this.includedClasses = new HashSet<String>();
        }
        if (classPrefixes != null) {
            this.classPaths = new HashSet<String>(classPrefixes);
        } else {
            this.classPaths = new HashSet<String>();
        }
        this.profileName = profileName;
    }

    public PackageLockRule(String packageName, int mode, String label, String description) {
        this(packageName, null, null, null, mode, null, null);
        this.label = label;
        this.description = description;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String
                .format("isActive app info [%s]", getPackageName()));

        if (excludedClasses.size() > 0) {
            builder.append("  excluded:\n");
            for (String className : excludedClasses) {
                builder.append(String.format("    %s\n", className));
            }
        }
        if (includedClasses.size() > 0) {
            builder.append("  included:\n");
            for (String className : includedClasses) {
                builder.append(String.format("    %s\n", className));
            }
        }
        if (classPaths.size() > 0) {
            builder.append("  class paths:\n");
            for (String classPath : classPaths) {
                builder.append(String.format("    %s\n", classPath));
            }
        }
        return builder.toString();
    }

    public HashSet<String> getExcludedClasses() {
        return excludedClasses;
    }

    public HashSet<String> getIncludedClasses() {
        return includedClasses;
    }

    public HashSet<String> getClassPaths() {
        return classPaths;
    }

    public String getTitle() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the unlocked
     */
    public boolean isUnlocked() {

        if (unlockTimestamp != -1) {
            final long lockDuration = SystemClock.elapsedRealtime() - unlockTimestamp;

            // The lock-out interval is in minutes. For example, 5 gives 5 * 60 * 1000 = 300000 ms.
            // A negative span, as after elapsedRealtime restarts at boot, also re-locks.
            if (lockDuration < 0 || lockDuration > LockedAppManager.getLockOutInterval(ApplockApp.getInstance()) * 60 * 1000) {
                unlocked = false;
            }
        }

        return unlocked;
    }

    /**
     * mark the app as unlocked. the state is latched when the user presses the
     * home button
     */
    public void markUnlocked() {
        this.unlocked = true;
        // Unlocking clears the idle timer, so the unlock lasts until startIdleTimer is called.
        unlockTimestamp = -1;
    }

    /**
     * sets the locked state, so passing true
     * cancels the last unlock action
     */
    public void setLocked(boolean locked) {
        this.unlocked = !locked;
        unlockTimestamp = -1;
    }

    public void startIdleTimer() {
        // The timer starts only for an unlocked app. A later isUnlocked call then compares against
        // this moment.
        if (unlocked) {
            unlockTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * cancel the idle timer
     */
    public void cancelIdleTimer() {
        unlockTimestamp = -1;
    }

    /**
     * @param activityName the activity to check
     * @return true if the activity is set to not be lockable
     */
    public boolean isExcluded(String activityName) {
        return excludedClasses.contains(activityName);
    }

    /**
     * mark an activity as non lockable
     *
     * @param activityName the activity name
     */
    public void addExcludedClass(String activityName) {
        excludedClasses.add(activityName);
    }

    /**
     * @param activityName the activity to check
     * @return true if the activity is allowed by the filters
     */
    public boolean isAllowed(String activityName) {
        boolean isAllowed = true;

        // An exact match in the include list wins at once. Otherwise, with class paths set, the
        // name must start with one of them. With include entries but no paths, a miss is
        // disallowed. With both sets empty, everything is allowed.
        if (includedClasses.size() > 0) {
            isAllowed = includedClasses.contains(activityName);
            if (isAllowed) {
                return isAllowed;
            }
        }

        // if the activity is included in the include list or
        // if no include classes are added it should be injected
        if (classPaths.size() > 0) {
            isAllowed = matchesClassPath(activityName);
        }
        return isAllowed;
    }

    /**
     * @param activityName the activity to check
     * @return true if its package name matches any of the provided prefixes and should be
     * allowed to be's launched
     */
    private boolean matchesClassPath(String activityName) {

        for (String classPath : classPaths) {
            // A plain string prefix test, so a path without a trailing dot also matches sibling
            // packages that share the prefix.
            if (activityName.startsWith(classPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param activityName the activity name
     */
    public void addIncludedClass(String activityName) {
        includedClasses.add(activityName);
    }

    /**
     * @param prefixName the package prefix
     */
    public void addClassPath(String prefixName) {
        classPaths.add(prefixName);
    }

    /**
     * @return true if this package has a class filter
     */
    public boolean hasClassFilters() {
        return includedClasses.size() > 0 || classPaths.size() > 0;
    }

    /**
     * clears all class filters
     */
    public void clearFilters() {
        // The excluded classes are kept. Only the include list and the path prefixes are cleared.
        includedClasses.clear();
        classPaths.clear();
    }

    @Override
    public void reset() {
        super.reset();
        this.profileName = "";
    }

    public boolean matchesPackage(String packageName) {
        // Compares against the real package id, not the label that getPackageName returns in this
        // class.
        return packageName.equalsIgnoreCase(getPackageId());
    }

    public String getPackageId() {
        return super.getPackageName();
    }

    /**
     * Returns the display label, while getPackageId returns the package name stored by the base
     * class.
     */
    @Override
    public String getPackageName() {
        return label;
    }

    @Override
    public void setPackageName(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    @Override
    public int getMode() {

        // A profile stored as the text "null" (any case) is cleared here and the rule falls back
        // to its own mode.
        if (!TextUtils.isEmpty(profileName) && profileName.equalsIgnoreCase("null")) {
            profileName = null;
            return super.getMode();
        }

        // A rule that belongs to an existing group takes the group's mode. With no group found,
        // its own mode is used.
        if (!TextUtils.isEmpty(profileName) && AppGroupManager.getGroup(profileName) != null)
            return AppGroupManager.getGroup(profileName).getMode();
        else
            return super.getMode();
    }

    @Override
    public int checkLockState(final Context context) {
        // Pokemon mode locks every app except one hard-coded package, before any profile or own
        // rule is consulted.
        if (PokemonMode.isPokeModeOn(context) && !getPackageId().equals(PokemonMode.POKEMON_GO_PACKAGE))
            return LOCK_MODE_NORMAL;
        // A rule that belongs to an existing group hands the decision to that group. With no group
        // found, its own rule decides, as in getMode.
        if (!TextUtils.isEmpty(profileName) && AppGroupManager.getGroup(profileName) != null)
            return AppGroupManager.getGroup(profileName).checkLockState(context);
        return super.checkLockState(context);
    }
}
