/*
 * Robolectric tests of the per-app lock settings screen and of the rule it saves. open starts
 * ConfigureAppLockActivity for a package through the entity id extra. store puts a rule with a
 * curfew schedule into LockedAppManager before the screen reads it, and the screen writes its
 * changes back when paused. Each test then asks the stored rule's checkLockState what the locker
 * would do. It moves the host time zone, the clock or the last known location to put the check
 * inside or outside a schedule window or geofence. The default time zone is JVM-wide and is
 * restored after every test.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.CurfewSchedule;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.data.GeoFence;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigureAppLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, before setLocalTime can change it.
     */
    private final TimeZone hostZone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(hostZone);
    }

    private ActivityController<ConfigureAppLockActivity> open(String packageName) {
        Intent intent = new Intent(app, ConfigureAppLockActivity.class)
                .putExtra(app.getString(R.string.entity_id_extra), packageName);
        ActivityController<ConfigureAppLockActivity> controller =
                Robolectric.buildActivity(ConfigureAppLockActivity.class, intent).setup();
        // Lets the screen finish the work it posted while loading the rule.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static PackageLockRule store(String packageName, int mode) {
        LockedAppManager.getLockedAppInfo(packageName); // loads the stored rules
        // The tests change the returned rule after saving it and expect the screen to show those
        // changes, so they rely on the manager keeping this same instance.
        PackageLockRule rule = new PackageLockRule(packageName, mode);
        rule.setSchedule(new CurfewSchedule());
        LockedAppManager.saveAppInfo(rule);
        return rule;
    }

    private int lockState(String packageName) {
        return LockedAppManager.getLockedAppInfo(packageName).checkLockState(app);
    }

    /** The host's local clock shows this day and time of the current week (the CurfewSchedule reads Calendar). */
    private static void setLocalTime(int dayOfWeek, int hour) {
        // Works by offset rather than by moving the clock: the UTC calendar is set to the wanted
        // day and hour of this week, and the gap from now becomes the default zone's offset. E.g.
        // at Thursday 12:30 UTC, asking for Monday 10:00 gives a gap of minus 3 days 2.5 hours, so
        // local time reads Monday 10:00.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = utc.getTimeInMillis();
        utc.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        utc.set(Calendar.HOUR_OF_DAY, hour);
        utc.set(Calendar.MINUTE, 0);
        // Both instants lie in one week, so the gap is under seven days (604,800,000 ms) and fits
        // the int the zone takes.
        TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "host"));
    }

    @Test
    public void chosenLockTypeIsSavedAndHonouredByTheLocker() {
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.notes");
        View passSwitch = screen.get().findViewById(R.id.pass_lock).findViewById(R.id.switch_btn);

        passSwitch.performClick();
        // The choice is saved on pause, so the check comes after the pause.
        screen.pause();
        assertEquals(1, lockState("com.example.notes"));

        screen.resume();
        passSwitch.performClick();
        screen.pause();
        assertEquals(0, LockedAppManager.getLockedAppInfo("com.example.notes").getMode());
        // Clicking the switch again turns the lock off: the rule stays stored with mode 0 and the
        // locker does not lock.
        assertEquals(0, lockState("com.example.notes"));
    }

    @Test
    public void scheduleOnTwoDaysLocksOnlyInsideTheWindow() {
        store("com.example.games", 2);
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.games");
        // en-US weeks start on Sunday: toggle 1 is Monday, toggle 3 Wednesday; the window is 09:00-18:00
        screen.get().findViewById(R.id.tb_week_day2).performClick();
        screen.get().findViewById(R.id.tb_week_day4).performClick();
        // Pausing saves the two toggled days into the schedule.
        screen.pause();

        setLocalTime(Calendar.MONDAY, 10);
        assertEquals(2, lockState("com.example.games"));
        setLocalTime(Calendar.WEDNESDAY, 17);
        assertEquals(2, lockState("com.example.games"));
        setLocalTime(Calendar.MONDAY, 19);
        // After the window closes on a locked day, and on a day that was not toggled, the lock
        // state is 0; inside the window it is the rule's mode 2.
        assertEquals(0, lockState("com.example.games"));
        setLocalTime(Calendar.TUESDAY, 10);
        assertEquals(0, lockState("com.example.games"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void dayTogglesFollowTheLocaleWeekBothWays() {
        // Schedule days are indexed from Sunday whatever the locale.
        store("com.example.mail", 2).getSchedule().setDayLocked(0, 0, true); // Sunday
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.mail");
        ToggleButton first = screen.get().findViewById(R.id.tb_week_day1);
        ToggleButton last = screen.get().findViewById(R.id.tb_week_day7);

        // German weeks start on Monday, so the first toggle shows Monday's short name and the last
        // one carries Sunday.
        assertEquals("Mo.", first.getText().toString());
        assertTrue(last.isChecked());
        assertFalse(first.isChecked());

        first.performClick();
        // Turning on the first toggle sets index 1, Monday, in the Sunday-first lockedDays array,
        // next to the Sunday set above.
        assertTrue(LockedAppManager.getLockedAppInfo("com.example.mail").getSchedule().toString()
                .contains("\"lockedDays\":[true,true,false,false,false,false,false]"));
    }

    private static void pickTime(View button, int hour) {
        button.performClick();
        // The time button opens a TimePickerDialog, taken here as the latest dialog shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the chosen time is handled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowCannotCrossMidnight() {
        CurfewSchedule schedule = store("com.example.video", 2).getSchedule();
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.video");

        pickTime(screen.get().findViewById(R.id.btn_time_from), 22);
        pickTime(screen.get().findViewById(R.id.btn_time_to), 6);

        assertArrayEquals(new int[]{22, 0}, schedule.getCurfewStart());
        // An end of 6:00 is earlier than the 22:00 start, so it is refused and the end stays at
        // 18:00.
        assertArrayEquals(new int[]{18, 0}, schedule.getCurfewEnd());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog); // the wrong-interval dialog
        // 22:00-18:00 is no window: back is held on the screen
        assertTrue(screen.get().getSupportFragmentManager().getFragments().get(0).getView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void storedPlaceRuleLocksOnlyInsideItsFences() {
        PackageLockRule rule = store("com.example.bank", 3);
        rule.addGeoFence(new GeoFence("home", new LatLng(52.52, 13.40), "Home", "", 200));
        rule.addGeoFence(new GeoFence("office", new LatLng(48.14, 11.58), "Office", "", 200));
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.bank");

        ListView places = screen.get().findViewById(R.id.list_geo_lock_places);
        assertEquals(3, places.getCount()); // "add place" and the two places
        places.getChildAt(2).findViewById(R.id.iv_delete).performClick(); // drops "Office"
        screen.pause();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5205);
        here.setLongitude(13.4005);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The point is about 0.0005 degrees from Home on each axis, roughly 55 m north and 34 m
        // east, well inside the 200 radius, so the rule's mode 3 applies.
        assertEquals(3, lockState("com.example.bank"));

        here.setLatitude(48.14);
        here.setLongitude(11.58);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Standing at the deleted Office fence gives 0, which shows the removal was saved on
        // pause.
        assertEquals(0, lockState("com.example.bank"));
    }

    @Test
    public void placeAddedAfterACancelledEditIsAppended() {
        PackageLockRule rule = store("com.example.bank", 3);
        rule.addGeoFence(new GeoFence("home", new LatLng(52.52, 13.40), "Home", "", 200));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfigureAppLockActivity screen = open("com.example.bank").get();
        ListView places = screen.findViewById(R.id.list_geo_lock_places);

        places.performItemClick(places.getChildAt(1), 1, 1); // edits Home, then cancels
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        places.performItemClick(places.getChildAt(0), 0, 0); // adds Office
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        // The new place comes back as GeoFence JSON under the geo_lock_json_extra key.
        String office = new Gson().toJson(new GeoFence("office", new LatLng(48.14, 11.58), "Office", "", 200));
        shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK,
                new Intent().putExtra(app.getString(R.string.geo_lock_json_extra), office));

        assertEquals(2, screen.getData().getGeoFences().size());
        // The cancelled edit left Home in place, and Office was appended after it.
        assertEquals("Home", screen.getData().getGeoFences().get(0).name);
    }

    @Test
    public void unlockTimeoutInMinutesAndActivityFilters() {
        // Loads the stored rules before the settings app's rule is added.
        LockedAppManager.getLockedApps();
        LockedAppManager.addSettingsApp();
        PackageLockRule settings = LockedAppManager.getLockedAppInfo("com.android.settings");
        // The settings rule lets the device admin screen through while the main settings screen
        // stays locked.
        assertTrue(settings.isAllowed("com.android.settings.DeviceAdminAdd"));
        assertFalse(settings.isAllowed("com.android.settings.Settings"));

        // An interval of 2 means 120 seconds: at 110 seconds the app is still unlocked, and at 130
        // it is locked again.
        LockedAppManager.setLockOutInterval(app, 2);
        settings.markUnlocked();
        settings.startIdleTimer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        assertTrue(settings.isUnlocked());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        assertFalse(settings.isUnlocked());
    }

    @Test
    public void unlicensedScheduledLockOpensTheUpgradeScreen() {
        ActivityController<ConfigureAppLockActivity> screen = open("com.example.chat");
        screen.get().findViewById(R.id.scheduled_lock).performClick();

        ShadowActivity.IntentForResult upgrade = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        assertEquals(Feature.SCHEDULED_LOCK, upgrade.intent.getSerializableExtra(UpgradeActivity.EXTRA_FEATURE));
        // The mask compares only the low 16 bits, so any bits added above them when a fragment
        // starts the activity do not matter.
        assertEquals(15, upgrade.requestCode & 0xffff);
        // Without a licence the feature is not selected, and the mode stays 0.
        assertEquals(0, screen.get().getData().getMode());
    }
}
