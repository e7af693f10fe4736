/*
 * Tests the geo-lock screen: searching for places and picking a suggestion, the radius seek bar,
 * locating from the last known location, the location-permission rationale and request, the
 * first-run tooltip, and saving a place back to the app-lock configuration screen. Each screen is
 * opened through open, which registers a map callback into the field map and then idles the main
 * looper so the callback and other posted work have run before any assertion. The suggestions for
 * each query are fixed addresses that the tests compare exactly. The last test then moves the
 * shadowed GPS location inside and outside the saved place and checks the lock state that
 * LockedAppManager computes.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.ui.FtuTooltip;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GeoLockActivityTest {
    /**
     * The Robolectric application, used for intents, strings, granting permissions and reaching
     * shadowed system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the callback registered in open; it stays null until a screen has been opened and the
     * looper idled.
     */
    private GoogleMap map;

    private static void idle() {
        // Runs every task queued on the main looper that is due now, including map callbacks and
        // posts from clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GeoLockActivity open(Intent intent) {
        GeoLockActivity activity = Robolectric.buildActivity(GeoLockActivity.class, intent).setup().get();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        idle();
        return activity;
    }

    /** The screen as opened for an app, after the first-run tooltip was closed once. */
    private GeoLockActivity openForApp() {
        // Marking the tooltip as closed keeps the first-run overlay, tested on its own below, from
        // covering the screen.
        AppPrefs.setGeolockTooltipClosed(app);
        // The entity id extra names the app the rule is for; without it the screen finishes at
        // once, as openedWithoutAnEntityTheScreenCloses shows.
        return open(new Intent(app, GeoLockActivity.class).putExtra(app.getString(R.string.entity_id_extra), "com.example.maps"));
    }

    /** Robolectric runs the list's filter at once, on the calling thread. */
    private static ListAdapter type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(text);
        // Returns the list's adapter after the filter has run, so callers can read its count
        // straight away.
        return ((ListView) activity.findViewById(R.id.lv_suggestions)).getAdapter();
    }

    private static void openSearch(Activity activity) {
        // Tapping the card opens the search; picking a suggestion closes it again and leaves no
        // back-stack entry.
        activity.findViewById(R.id.search_cardview).performClick();
    }

    private static void pick(GeoLockActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_suggestions);
        // No row view is passed; the position is used as both position and id.
        list.performItemClick(null, position, position);
        // The pick moves the map and draws its marker and circle through posted work, so the
        // looper is idled.
        idle();
    }

    /**
     * Shared setup for the tests that need a place already picked, with its marker and circle on
     * the map.
     */
    private GeoLockActivity openWithColosseum() {
        GeoLockActivity activity = openForApp();
        openSearch(activity);
        type(activity, "colosseum");
        pick(activity, 0);
        return activity;
    }

    @Test
    public void searchTwoPlacesAndPickOneCentresTheMap() {
        GeoLockActivity activity = openForApp();
        openSearch(activity);

        // The "tokyo" query is expected to match exactly one address.
        ListAdapter suggestions = type(activity, "tokyo");
        assertEquals(1, suggestions.getCount());
        assertEquals("Tokyo Tower, 4 Chome-2-8 Shibakoen, Minato City, Tokyo 105-0011, Japan",
                suggestions.getItem(0).toString());
        pick(activity, 0);
        openSearch(activity);
        // A new search replaces the first one, and here the second of two results is picked.
        assertEquals(2, type(activity, "new york").getCount());
        pick(activity, 1);

        assertEquals(1, suggestions.getCount()); // the closed search's list no longer follows the box
        // The camera is centred on the picked place to within 1e-6 degrees.
        assertEquals(40.758896, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-73.985130, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(1, map.getMarkers().size()); // Tokyo's marker and circle are gone
        assertEquals(1, map.getCircles().size());
        assertEquals("Times Square, Manhattan, New York, NY 10036, United States",
                ((TextView) activity.findViewById(R.id.tv_search)).getText().toString());
        // Save is enabled only once a place is picked; compare the query with no match, where it
        // stays disabled.
        assertTrue(activity.findViewById(R.id.btn_save).isEnabled());
        // Closing the search leaves no fragment on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void queryWithoutMatchShowsNoneAndClearsEarlierMatches() {
        GeoLockActivity activity = openForApp();
        openSearch(activity);
        assertEquals(3, type(activity, "paris").getCount()); // Eiffel Tower, Louvre, and Pariser Platz in Berlin

        // A query with no match empties the list, and with no place picked, save stays disabled.
        assertEquals(0, type(activity, "atlantis").getCount());
        assertFalse(activity.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void radiusSeekBarMovesTheCircleAndItsLabel() {
        GeoLockActivity activity = openWithColosseum();
        SeekBar seekBar = activity.findViewById(R.id.seek_bar_radius);
        TextView label = activity.findViewById(R.id.tv_floating_value);
        // Progress p maps to p * 50 + 100 metres, so 0 gives 100 m and 18 gives 1000 m.
        assertEquals(18, seekBar.getMax()); // 100 m to 1000 m in 50 m steps

        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        // The down event is at the bar's middle; the exact progress there depends on the bar's
        // padding, so the assertions use getProgress instead of a fixed value.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        // The floating label shows while the bar is being touched.
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(seekBar.getProgress() * 50 + 100 + "m", label.getText().toString());
        assertEquals(seekBar.getProgress() * 50 + 100, map.getCircles().get(0).getRadius(), 0);

        // Releasing at the right edge drags to the maximum: 18 * 50 + 100 = 1000 m.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth(), y, 0));
        // After release the label is hidden but keeps its last text, and the existing circle is
        // resized rather than a second one added.
        assertEquals(View.GONE, label.getVisibility());
        assertEquals("1000m", label.getText().toString());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(1, map.getCircles().size());
    }

    /** The host's last known place: the Brandenburg Gate. */
    void setLastKnownLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.516275);
        here.setLongitude(13.377704);
        // The location is stored on the shadowed LocationManager for the GPS provider; the screen
        // reads it the next time it locates.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void currentLocationButtonCentresOnTheLastKnownLocation() {
        // The permission is granted before opening, so the screen tries to locate as soon as it
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoLockActivity activity = openForApp(); // locating on open fails: the host has no location yet
        assertEquals(app.getString(R.string.location_fetch_failed), ShadowToast.getTextOfLatestToast());

        setLastKnownLocation();
        activity.findViewById(R.id.current_location_btn).performClick();
        idle();

        // LatLng values are compared through toString.
        assertEquals(new LatLng(52.516275, 13.377704).toString(), map.getCameraPosition().target.toString());
        // The label comes from a reverse lookup of the location and is expected to start with the
        // place's name.
        assertTrue(((TextView) activity.findViewById(R.id.tv_search)).getText().toString().startsWith("Brandenburg Gate, "));
    }

    @Test
    public void withoutThePermissionTheLocationButtonAsksFirst() {
        // No permission is granted here, so pressing the location button must ask for it first.
        GeoLockActivity activity = openForApp();
        setLastKnownLocation();
        activity.findViewById(R.id.current_location_btn).performClick();
        idle();

        assertFalse(activity.findViewById(R.id.btn_save).isEnabled()); // nothing located
        // The rationale dialog's positive button leads on to the system permission request.
        TestHost.dialogView(activity, R.id.btn_positive).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void saveWithoutThePermissionSavesOnceItIsGranted() {
        // Opened with open, not openForApp, so the tooltip preference is left as it is.
        GeoLockActivity activity = open(new Intent(app, GeoLockActivity.class)
                .putExtra(app.getString(R.string.entity_id_extra), "com.example.maps"));
        openSearch(activity);
        type(activity, "colosseum");
        pick(activity, 0);
        // Saving without the permission shows the rationale dialog instead of saving.
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        TestHost.dialogView(activity, R.id.btn_positive).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test grants the permission and then delivers the result itself with request code
        // 100; the save resumes only if that is the code the screen asked with.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the place as a JSON string under the geo-lock extra; the check only
        // looks for the place name in it.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(app.getString(R.string.geo_lock_json_extra)).contains("Colosseum"));
    }

    @Test
    public void openedWithoutAnEntityTheScreenCloses() {
        // Only a colour extra and no entity id: the screen finishes during setup.
        Intent group = new Intent(app, GeoLockActivity.class).putExtra(app.getString(R.string.color_extra), 0);
        assertTrue(Robolectric.buildActivity(GeoLockActivity.class, group).setup().get().isFinishing());
    }

    private static License geoLicence() {
        // Gson fills License from a JSON:API-style document: a paid licence whose expiration date
        // lies far ahead, tied to the app id as written.
        return new Gson().fromJson("{\"type\": \"licenses\", \"id\": \"1\", \"relationships\": {\"app\": {\"data\": "
                + "{\"type\": \"apps\", \"id\": \"algl0\"}}}, \"attributes\": {\"type\": \"paid\", "
                + "\"expiration_date\": \"2099-01-01T00:00:00Z\"}}", License.class);
    }

    @Test
    public void savedPlaceIsStoredWithTheRuleAndLocksOnlyInsideIt() {
        // The licences are stored before the configuration screen is built, so the screen sees
        // them at setup.
        CommonSettings.setLicenses(Collections.singletonList(geoLicence()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ConfigureAppLockActivity> screen = Robolectric.buildActivity(ConfigureAppLockActivity.class,
                new Intent(app, ConfigureAppLockActivity.class).putExtra(app.getString(R.string.entity_id_extra), "com.example.travel"))
                .setup();
        ConfigureAppLockActivity configure = screen.get();
        // The switch in the geo-lock row starts GeoLockActivity for a result; that intent is
        // captured and reused so the geo screen gets exactly the extras the configuration screen
        // sent.
        configure.findViewById(R.id.geo_lock).findViewById(R.id.switch_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(configure).getNextStartedActivityForResult();

        GeoLockActivity geo = open(request.intent);
        openSearch(geo);
        type(geo, "colosseum");
        pick(geo, 0);
        geo.findViewById(R.id.btn_save).performClick();
        assertTrue(geo.isFinishing());
        // The two activities are not linked here, so the geo screen's result code and intent are
        // handed to the configuration screen by hand.
        shadowOf(configure).receiveResult(request.intent, shadowOf(geo).getResultCode(), shadowOf(geo).getResultIntent());
        // The checks below depend on pausing the configuration screen, which leaves the new rule
        // applied where LockedAppManager reads it.
        screen.pause();

        assertEquals(2, ((ListView) configure.findViewById(R.id.list_geo_lock_places)).getCount()); // "add place" and the Colosseum
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // A location at the picked place; the expected lock state there is 3.
        here.setLatitude(41.8905);
        here.setLongitude(12.4925);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertEquals(3, LockedAppManager.getLockedAppInfo("com.example.travel").checkLockState(app));
        // This location is farther away than any radius the bar allows, which is at most 1000 m,
        // so the expected state changes to 0.
        here.setLatitude(41.9029); // St. Peter's Square, 1.8 km away
        here.setLongitude(12.4534);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertEquals(0, LockedAppManager.getLockedAppInfo("com.example.travel").checkLockState(app));
    }

    @Test
    public void firstVisitShowsTheSearchTooltipThenAsksForLocation() {
        GeoLockActivity activity = open(new Intent(app, GeoLockActivity.class)
                .putExtra(app.getString(R.string.entity_id_extra), "com.example.maps"));
        // Without the closed-tooltip preference, the first-run overlay is visible on open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ftu).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 300 ms delay, then the circle grows

        ViewGroup content = activity.findViewById(R.id.main_content);
        // The tooltip is expected to be the last child added to main_content.
        FtuTooltip tooltip = (FtuTooltip) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        assertEquals("Find a place", ((TextView) tooltip.findViewById(R.id.tooltip_title)).getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.text_size_normal), // the title is measured at its own size
                ((TextView) tooltip.findViewById(R.id.tooltip_text)).getTextSize(), 0);
        assertEquals("Locate me", ((TextView) tooltip.findViewById(R.id.btn_custom_action)).getText().toString());

        // The tooltip's custom action records the closure in AppPrefs and hides the overlay, then
        // starts locating.
        tooltip.findViewById(R.id.btn_custom_action).performClick();
        idle();
        assertTrue(AppPrefs.isGeolockTooltipClosed(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ftu).getVisibility());
        // no location permission yet: the rationale, then the request
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The positive button of the rationale led to a request for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
