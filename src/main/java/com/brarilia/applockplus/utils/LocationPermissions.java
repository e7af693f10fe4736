/*
 * Wraps the runtime check and request for fine location, plus a usage-stats check. Both
 * requestLocationPermission overloads first record in SharedPrefs that a request was made, so
 * wasPermissionAsked reads true from then on. shouldShowRationale and showLocationRationale let a
 * caller explain before asking again. Results reach the caller's onRequestPermissionsResult with
 * REQUEST_LOCATION_PERMISSION as the request code.
 */
package com.brarilia.applockplus.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brarilia.applockplus.R;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.preferences.ForegroundAppDetector;
import com.brarilia.common.preferences.SharedPrefs;

/**
 * Runtime permission helpers: the location permission geo lock needs (requests answer on code
 * 100), and the usage stats access the locker reads the foreground app with.
 */
public class LocationPermissions {

    /**
     * Callers compare the request code in onRequestPermissionsResult against this value; both
     * request overloads use it.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 100;

    /**
     * Only fine location is requested and checked; coarse location is never asked for on its own
     * here.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * SharedPrefs key; set to true before each request and never cleared by this class.
     */
    private static final String PERMISSION_ASKED_KEY = "location_permission_asked";

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result comes back to the fragment's onRequestPermissionsResult.
     */
    public static void requestLocationPermission(Fragment fragment) {
        // The flag is written before the request is shown, so it stays true even if the user
        // dismisses the dialog.
        SharedPrefs.putBoolean(fragment.getContext(), PERMISSION_ASKED_KEY, true);
        fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
    }

    public static void requestLocationPermission(Activity activity) {
        SharedPrefs.putBoolean(activity, PERMISSION_ASKED_KEY, true);
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * The platform's rationale flag is false both before the first request and after the user
     * chose not to be asked again, so pairing it with wasPermissionAsked separates those two
     * cases.
     */
    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True once the permission was requested through this class.
     */
    public static boolean wasPermissionAsked(Context context) {
        return SharedPrefs.getBooleanWithDefault(context, PERMISSION_ASKED_KEY, false);
    }

    /**
     * Explains why geo lock needs the location; the listener gets the clicked button
     * (R.id.btn_positive to go on, R.id.btn_negative otherwise).
     */
    public static void showLocationRationale(FragmentActivity activity, View.OnClickListener listener) {
        // Both buttons share one listener, so it must check the clicked view's id to tell them
        // apart.
        new BrariliaDialog.Builder(activity)
                .setTitle(R.string.location_rationale_title)
                .setMessage(R.string.location_rationale_desc)
                .setPositiveButton(R.string.OK, listener)
                .setNegativeButton(R.string.Cancel, listener)
                .show(activity.getSupportFragmentManager());
    }

    public static void showLocationRationale(Fragment fragment, View.OnClickListener listener) {
        // getActivity() is null while the fragment is detached, so call this only while it is
        // attached.
        showLocationRationale(fragment.getActivity(), listener);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        // A new detector is built on every call and none is kept, so each call asks again.
        return new ForegroundAppDetector(context).hasUsageStatsPermission();
    }
}
