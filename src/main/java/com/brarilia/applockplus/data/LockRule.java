package com.brarilia.applockplus.data;

import android.content.Context;
import android.location.Location;

import com.brarilia.applockplus.utils.LocationHelper;
import com.brarilia.applockplus.utils.LocationPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * the policy used to decide wether a page should be locked or not
 *
 */
public class LockRule {

    /**
     * Sorts by getPackageName ignoring case. PackageLockRule overrides that getter to return its
     * label, so app rules sort by label, and a null label throws.
     */
    public static Comparator<LockRule> NAME_ORDER = new Comparator<LockRule>() {
        @Override
        public int compare(LockRule object1, LockRule object2) {
            return compareByLabel(object1, object2);
        }

        public int compareByLabel(LockRule left, LockRule right) {
            return left.getPackageName().compareToIgnoreCase(
                    right.getPackageName()
            );
        }
    };

    /**
     * These public mode values match LOCK_MODE_NORMAL (1) and LOCK_MODE_SCHEDULE (2), which
     * checkLockState switches on.
     */
    public static int MODE_ALWAYS = 1;

    public static int MODE_SCHEDULED = 2;

    // lock states returned by checkLockState
    static final int LOCK_MODE_UNLOCK = 0;
    static final int LOCK_MODE_NORMAL = 1;
    static final int LOCK_MODE_SCHEDULE = 2;
    static final int LOCK_MODE_FENCE = 3;
    static final int LOCK_MODE_PERMISSION_ERROR = 404;

    private String packageName;
    private int savedMode;
    private int mode;
    private ArrayList<GeoFence> geoFences;

    private CurfewSchedule schedule;

    /**
     * Creates a new lock rule.
     *
     * @param pkg      the app package name
     * @param mode     the lock mode
     * @param geoFence the fences lock rule
     * @param schedule the scheduled lock rule
     */
    public LockRule(String pkg, int mode, int savedMode, Collection<GeoFence> geoFence, CurfewSchedule schedule) {
        this.packageName = pkg;
        this.mode = mode;
        // savedMode keeps the last non-zero mode. A zero mode leaves the passed savedMode in
        // place.
        if (this.mode != 0)
            this.savedMode = this.mode;
        else
            this.savedMode = savedMode;

        if (geoFence != null) {
            // The incoming fences are copied, so later changes to the caller's collection do not
            // affect this rule.
            this.geoFences = new ArrayList<>(geoFence);
        } else {
            this.geoFences = new ArrayList<>();
        }

        if (schedule != null)
            this.schedule = schedule;
    }


    public int getSavedMode() {
        return savedMode;
    }

    /**
     * @return the lock mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param mode the new lock mode
     */
    public void setMode(int mode) {
        // Setting mode 0 keeps savedMode, so the previous mode stays available.
        if (mode != 0)
            this.savedMode = mode;
        this.mode = mode;
    }

    /**
     * Copies the fields from the specified lock rule. (the {@link #getLabel()} will be ignored)
     *
     * @param other the other lock rule
     */
    public void copyFrom(LockRule other) {

        // Only mode, schedule and fences are taken. packageName and savedMode stay as they are.
        this.mode = other.getMode();

        this.schedule = other.getSchedule();
        if (schedule == null)
            schedule = new CurfewSchedule();
        // Shares the other rule's fence list instead of copying it, so edits through either rule
        // show in both.
        this.geoFences = other.getGeoFences();
    }

    /**
     * @param schedule the new scheduled lock rule
     */
    public void setSchedule(CurfewSchedule schedule) {
        this.schedule = schedule;
    }

    /**
     * @param geoFence the new fences rule
     */
    public void addGeoFence(GeoFence geoFence) {
        this.geoFences.add(geoFence);
    }

    /**
     * @return the name of the app / profile this rule refers to
     */
    public String getLabel() {
        return packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * @return the fences lock rule
     */
    public ArrayList<GeoFence> getGeoFences() {
        return geoFences;
    }

    public ArrayList<String> getGeoFenceJsons() {
        ArrayList<String> geofenceStrings = new ArrayList<>();
        for (GeoFence geoFence : geoFences)
            geofenceStrings.add(geoFence.toString());

        return geofenceStrings;
    }

    /**
     * @return the scheduled lock rule
     */
    public CurfewSchedule getSchedule() {
        return schedule;
    }

    public String getScheduleJson() {
        if (schedule != null)
            return schedule.toString();
        return null;
    }

    /**
     * @param latitude  the latitude to check
     * @param longitude the longitude to check
     * @return true if current location is included into schedule set fences
     */
    private boolean isInsideAnyFence(double latitude, double longitude) {
        for (GeoFence geoFence : geoFences) {
            if (geoFence.isWithinRadius(latitude, longitude))
                return true;
        }

        return false;
    }

    /**
     * @return the lock state of the rule for the current context
     */
    public int checkLockState(final Context context) {

        // Schedule mode requires a non-null schedule. Any mode that is not listed, including 0,
        // means unlocked.
        switch (mode) {
            case LOCK_MODE_NORMAL:
                return LOCK_MODE_NORMAL;

            case LOCK_MODE_SCHEDULE:
                return schedule.isLockedNow() ? LOCK_MODE_SCHEDULE : LOCK_MODE_UNLOCK;

            case LOCK_MODE_FENCE:

                // A missing permission and an unknown last location both report
                // LOCK_MODE_PERMISSION_ERROR rather than unlocked.
                if (!LocationPermissions.hasLocationPermission(context))
                    return LOCK_MODE_PERMISSION_ERROR;

                Location currentLocation = LocationHelper.getLastKnownLocation(context, false);

                if (currentLocation == null)
                    return LOCK_MODE_PERMISSION_ERROR;

                double latitude = currentLocation.getLatitude();
                double longitude = currentLocation.getLongitude();

                return isInsideAnyFence(latitude, longitude) ? LOCK_MODE_FENCE : LOCK_MODE_UNLOCK;

            default:
                return LOCK_MODE_UNLOCK;

        }
    }

    /**
     * Resets the fields.
     */
    public void reset() {
        // Mode and savedMode both go to 0 here, unlike setMode(0), which keeps savedMode.
        mode = LockRule.LOCK_MODE_UNLOCK;
        savedMode = LockRule.LOCK_MODE_UNLOCK;
        schedule = null;
        geoFences.clear();
    }

    public int indexOfGeoFence(GeoFence geoFence) {
        for (int i = 0; i < geoFences.size(); i++) {
            // Matches by id ignoring case, the same rule GeoFence.equals uses. Returns -1 when no
            // fence matches.
            if (geoFences.get(i).id.equalsIgnoreCase(geoFence.id))
                return i;
        }
        return -1;
    }
}
