/*
 * Edits how a single app or a group is locked: a pass lock, a weekly time schedule, or a list of
 * geo fences, with at most one mode active. The host activity supplies the rule through `setHost`
 * and persists it through `save()`. Each switch click runs `applyLockType`, which updates the
 * other switches and rows, writes the mode and saves. The geo flow goes through a location
 * permission check and a place editor, whose result comes back through `onActivityResult` and
 * `onRequestPermissionsResult`. `validateBeforeLeave` guards the back key so that an unfinished
 * schedule or geo setup cannot be left.
 */
package com.brarilia.applockplus.auth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brarilia.applockplus.AppDataStore;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ConfigureAppLockActivity;
import com.brarilia.applockplus.activities.GeoLockActivity;
import com.brarilia.applockplus.activities.EditGroupActivity;
import com.brarilia.applockplus.activities.UpgradeActivity;
import com.brarilia.applockplus.adapters.GeoPlaceAdapter;
import com.brarilia.applockplus.data.CurfewSchedule;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.data.GeoFence;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.ui.NonSlideSwitch;
import com.brarilia.applockplus.ui.ViewHelper;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.LocationPermissions;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.applockplus.utils.WeekdayUtils;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.ui.NonScrollableListView;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The mode number is the shared key for everything here: each switch carries 1, 2 or 3 as its tag,
 * `lockConfig.getMode()` stores the same number, and 0 means no lock mode is chosen.
 */
public class ConfigureLockFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    public static String TAG = ConfigureLockFragment.class.getSimpleName();
    private View scheduledLockRow;
    private View geoLockRow;
    private View passLockRow;
    /**
     * Set when the view is built before a host is known, so that `setHost` can apply the licence
     * state once the host arrives.
     */
    private boolean pendingRefresh = false;

    private View.OnClickListener dialogClickListener;

    //pass lock
    private NonSlideSwitch passLockSwitch;

    //scheduled lock
    private ArrayList<ToggleButton> dayToggles;
    private TextView timeFromView;
    private TextView timeToView;
    private int weekStart;
    private TimePickerDialog.OnTimeSetListener fromTimeListener;
    private TimePickerDialog.OnTimeSetListener toTimeListener;
    private NonSlideSwitch scheduledSwitch;

    //geofence lock
    private NonSlideSwitch geoSwitch;
    private GeoPlaceAdapter placesAdapter;
    private NonScrollableListView placesList;
    /**
     * Index into the geo fence list of the place being edited in the place editor; -1 means a new
     * place is being added. It is kept in the saved instance state so an edit survives recreation
     * while the editor is open.
     */
    private int editingIndex;
    /**
     * The place to reopen after the location permission is granted; null means a new place.
     */
    private GeoFence pendingGeoPlace;

    //packageId of the app being edited
    private String packageName;
    private AppDataStore host;
    private View rootView;

    /**
     * The rule under edit, obtained from the host; every switch, toggle and time view reads from
     * it and writes to it.
     */
    private LockRule lockConfig;
    private View scheduledProLabel;
    private View geoProLabel;
    private LinearLayout groupInfoLayout;
    private LinearLayout groupSettingsLayer;
    /**
     * Non-null only when the arguments carry a group id, and it controls whether the group header
     * is built.
     */
    private GroupLockRule group = null;
    private TextView groupBelongText;
    private ImageView changeGroupIcon;
    private ImageView removeAppIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group id selects the group whose settings this screen shows; the package name is
        // needed later to remove that app from the group.
        Bundle arg = getArguments();
        if (arg != null) {
            String id = arg.getString("GROUP_ID");
            if (!TextUtils.isEmpty(id)) {
                group = AppGroupManager.getGroup(id);
                if(lockConfig != null) {
                    lockConfig.copyFrom(group);
                }
            }
            if(arg.containsKey("PACKAGE_EXTRA")){
                packageName = arg.getString("PACKAGE_EXTRA");
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets to "adding" on every fresh view; a saved index overrides that after recreation.
        editingIndex = -1;

        if (savedInstanceState != null) {
            editingIndex = savedInstanceState.getInt("index", -1);
        }

        rootView = inflater.inflate(R.layout.fragment_configure_lock, container, false);
        // The root view takes focus so that it receives key events, which lets `onKey` intercept
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
        // The views can only be wired once the rule is known, because `setupLockViews` reads
        // `lockConfig` throughout.
        if (host != null) {
            setupLockViews();
            applyFeatureAvailability();
        } else {
            pendingRefresh = true;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the three switches in line with the stored mode, for example after a mode change
        // made while another screen was on top.
        if (lockConfig != null) {
            int lockType = lockConfig.getMode();
            passLockSwitch.setChecked(lockType == 1);
            scheduledSwitch.setChecked(lockType == 2);
            geoSwitch.setChecked(lockType == 3);

        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host is set before the superclass call, so `lockConfig` is already available when
        // `onCreate` runs.
        if (activity instanceof AppDataStore) {
            setHost((AppDataStore) activity);
        }
        super.onAttach(activity);
    }

    public void setHost(AppDataStore host) {
        this.host = host;
        // The host owns the rule; this fragment edits that object directly rather than a copy of
        // its own.
        lockConfig = this.host.getData();

        if (lockConfig != null) {
            //initialize schedule if it is empty
            if (lockConfig.getSchedule() == null) {
                // An empty schedule is created here so the schedule code in this class can call
                // `getSchedule()` without a null check.
                lockConfig.setSchedule(new CurfewSchedule());
            }
            if (pendingRefresh) {
                applyFeatureAvailability();
                pendingRefresh = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", editingIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 14 is the geo place editor started by `openGeoLock`.
        if (requestCode == 14) {
            //geo lock place activity result
            if (resultCode == Activity.RESULT_OK) {
                //geo fence addded/edited
                String geoJsonPlace = data.getStringExtra(getString(R.string.geo_lock_json_extra));
                // A confirmed place makes geo the active mode, even when no place JSON comes back.
                lockConfig.setMode(3);
                //add/update the geo fence only if one was returned
                if (!TextUtils.isEmpty(geoJsonPlace)) {
                    saveGeoPlace(geoJsonPlace);
                }
            } else {
                //geo lock cancelled, revert to the previous state
                if (lockConfig.getGeoFences().size() == 0) {
                    //there is no geo fence
                    revertToPreviousLock();
                } else {
                    //there is a geo fence, keep the geo lock
                    lockConfig.setMode(3);
                }
            }
        } else if (requestCode == 15) {
            // Request 15 is the upgrade screen; after a purchase the pro labels and switch click
            // handling are recomputed.
            if (resultCode == Activity.RESULT_OK) {
                applyFeatureAvailability();
            }
        } else if (requestCode == 1009) {
            // Request 1009 is the group edit screen. The app takes over the edited group's
            // settings, and every switch, row, time range and place list is redrawn from them.
            if (data != null && data.getExtras().containsKey("edited_group")) {
                String newGroup = data.getExtras().getString("edited_group");
                group = AppGroupManager.getGroup(newGroup);
                lockConfig.copyFrom(group);
                ((PackageLockRule) lockConfig).setProfileName(newGroup);
                groupBelongText.setText(getString(R.string.app_belong_to_group_details, AppInfoUtils.getAppLabel(getActivity(), lockConfig.getLabel()), newGroup));
                int lockType = lockConfig.getMode();
                passLockSwitch.setChecked(lockType == 1);
                scheduledSwitch.setChecked(lockType == 2);
                geoSwitch.setChecked(lockType == 3);
                setupTimeRange(lockType == 2);
                applyLockType(lockType);
                placesAdapter.setPlaces(lockConfig.getGeoFences());
                placesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void saveGeoPlace(String geoJsonPlace) {
        // If the returned place already exists at another index, that older entry is dropped so
        // the place is not listed twice. Example: fences [A, B, C], editing index 2, result
        // matches B at index 1, so B is removed, the index becomes 1, and the list becomes [A,
        // result].
        GeoFence geoPlace = new Gson().fromJson(geoJsonPlace, GeoFence.class);
        ArrayList<GeoFence> geoFences = lockConfig.getGeoFences();
        int previousIndex = lockConfig.indexOfGeoFence(geoPlace);
        if (previousIndex != -1 && previousIndex != editingIndex) {
            geoFences.remove(previousIndex);
            // the edited slot moves up when an earlier entry goes
            if (previousIndex < editingIndex) {
                editingIndex--;
            }
        }
        // An index that is no longer inside the list, or -1, falls through to adding the place at
        // the end.
        if (editingIndex != -1 && editingIndex < geoFences.size()) {
            geoFences.set(editingIndex, geoPlace);
            editingIndex = -1;
        } else {
            lockConfig.addGeoFence(geoPlace);
        }
        placesAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the switches after a geo attempt is abandoned. The stored mode still holds the
     * previous choice, since geo mode is only written once a place exists, so mode 1 or 2 rechecks
     * that switch and any other mode just turns geo back off.
     */
    private void revertToPreviousLock() {
        int lockType = lockConfig.getMode();
        if (lockType == 1) {
            passLockSwitch.setChecked(true);
            applyLockType(1);
        } else if (lockType == 2) {
            scheduledSwitch.setChecked(true);
            applyLockType(2);
        } else {
            geoSwitch.setChecked(false);
            ViewHelper.setRowEnabled(geoLockRow, false);
            placesList.setEnabled(false);
        }
    }

    /**
     * Shows the group name input and returns it, so the caller can read or prefill the name.
     */
    public EditText showGroupNameField() {
        rootView.findViewById(R.id.name_holder).setVisibility(View.VISIBLE);
        return (EditText) rootView.findViewById(R.id.et_group_name);
    }

    /**
     * Looks up the rows, fills them, builds the week day and time controls, and then enables the
     * row that matches the stored mode. Only the pass lock switch gets its click listener here;
     * the scheduled and geo switches are wired by `applyFeatureAvailability`, which must run after
     * this method because it uses the pro labels looked up at its end.
     */
    private void setupLockViews() {
        passLockRow = rootView.findViewById(R.id.pass_lock);
        setupGroupHeader();
        scheduledLockRow = rootView.findViewById(R.id.scheduled_lock);
        geoLockRow = rootView.findViewById(R.id.geo_lock);

        setupLockRow(passLockRow, R.string.pass_lock, R.string.pass_lock_details, R.drawable.pass_lock_icon);
        setupLockRow(scheduledLockRow, R.string.scheduled_lock, R.string.scheduled_lock_details, R.drawable.scheduled_lock_icon);
        setupLockRow(geoLockRow, R.string.geo_lock, R.string.geo_lock_details, R.drawable.geo_lock_icon);
        setupWeekDays();

        passLockSwitch = (NonSlideSwitch) passLockRow.findViewById(R.id.switch_btn);
        passLockSwitch.setTag(1);

        scheduledSwitch = (NonSlideSwitch) scheduledLockRow.findViewById(R.id.switch_btn);
        scheduledSwitch.setTag(2);

        geoSwitch = (NonSlideSwitch) geoLockRow.findViewById(R.id.switch_btn);
        geoSwitch.setTag(3);

        passLockSwitch.setOnClickListener(this);

        switch (lockConfig.getMode()) {
            case 1:
                //don't enable pass lock if this item has class filters
                if((lockConfig instanceof  PackageLockRule) && ((PackageLockRule)lockConfig).hasClassFilters()) {
                    passLockSwitch.setChecked(false);
                } else {
                    ViewHelper.setRowEnabled(passLockRow, true);
                }
                break;
            case 3:
                ViewHelper.setRowEnabled(geoLockRow, true);
                break;
            case 2:
                ViewHelper.setRowEnabled(scheduledLockRow, true);
                break;
            default:
                break;
        }


        //the geo fence list
        placesAdapter = new GeoPlaceAdapter(this, lockConfig.getGeoFences());
        placesList = (NonScrollableListView) rootView.findViewById(R.id.list_geo_lock_places);
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener(this);

        if (lockConfig.getMode() != 3) {
            placesList.setEnabled(false);
        }

        // Shared by the location rationale dialog: the positive button asks for the permission,
        // any other button undoes the geo switch.
        dialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btn_positive) {
                    LocationPermissions.requestLocationPermission(ConfigureLockFragment.this);
                } else {
                    revertToPreviousLock();
                }
            }
        };

        scheduledProLabel = scheduledLockRow.findViewById(R.id.pro_label);
        geoProLabel = geoLockRow.findViewById(R.id.pro_label);
    }

    private void setupGroupHeader() {
        // The header appears only when the app belongs to a group; it names the app and group and
        // offers buttons to edit the group settings or leave the group.
        if (group != null) {
            groupInfoLayout = (LinearLayout) rootView.findViewById(R.id.app_belong_to_group_layout);
            groupInfoLayout.setVisibility(View.VISIBLE);
            groupSettingsLayer = (LinearLayout) rootView.findViewById(R.id.group_settings_top_layer);
            groupSettingsLayer.setVisibility(View.VISIBLE);
            groupSettingsLayer.setOnClickListener(this);
            groupBelongText = (TextView) rootView.findViewById(R.id.app_belong_to_group_tv);
            groupBelongText.setText(getString(R.string.app_belong_to_group_details, AppInfoUtils.getAppLabel(getActivity(), lockConfig.getLabel()), group.getLabel()));
            rootView.findViewById(R.id.edit_group_settings).setOnClickListener(this);
            rootView.findViewById(R.id.remove_app_settings).setOnClickListener(this);

            removeAppIcon = (ImageView) rootView.findViewById(R.id.remove_app_iv);
            changeGroupIcon = (ImageView) rootView.findViewById(R.id.change_group_settings_iv);
            Drawable remove = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_white_48dp, null);
            Drawable settings = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock_white_48dp, null);
            removeAppIcon.setImageDrawable(tintDrawable(remove, Color.parseColor("#D40000")));
            changeGroupIcon.setImageDrawable(tintDrawable(settings, Color.parseColor("#ff9600")));
        }
    }

    /**
     * Tints the drawable in place with SRC_ATOP and returns the same instance.
     */
    private Drawable tintDrawable(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * For each pro feature, either the switch handles clicks, or the switch is made unclickable
     * and a click on the whole row opens the upgrade screen for that feature.
     */
    private void applyFeatureAvailability() {
        //disable scheduled lock if not available
        if (LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK)) {
            scheduledProLabel.setVisibility(View.GONE);
            scheduledSwitch.setOnClickListener(this);
            scheduledSwitch.setClickable(true);
            scheduledLockRow.setClickable(false);
        } else {
            scheduledProLabel.setVisibility(View.VISIBLE);
            scheduledSwitch.setOnClickListener(null);
            scheduledSwitch.setClickable(false);
            scheduledLockRow.setOnClickListener(this);
            scheduledLockRow.setClickable(true);
        }

        if (LicensingHelper.checkFeature(Feature.GEO_LOCK)) {
            geoProLabel.setVisibility(View.GONE);
            geoSwitch.setOnClickListener(this);
            geoSwitch.setClickable(true);
            geoLockRow.setOnClickListener(null);
            geoLockRow.setClickable(false);
        } else {
            geoProLabel.setVisibility(View.VISIBLE);
            geoSwitch.setOnClickListener(null);
            geoSwitch.setClickable(false);
            geoLockRow.setOnClickListener(this);
            geoLockRow.setClickable(true);
        }
    }

    /**
     * The icon is shown in its disabled state here; `ViewHelper.setRowEnabled` is what changes a
     * row's look when a mode is switched on or off.
     */
    private void setupLockRow(View row, int name, int details, int icon) {
        ((TextView) row.findViewById(R.id.lock_name)).setText(name);
        ((TextView) row.findViewById(R.id.lock_description)).setText(getString(details));

        ImageView iconView = (ImageView) row.findViewById(R.id.lock_icon);
        iconView.setImageResource(icon);
        iconView.setEnabled(false);
    }

    private void openGeoLock(GeoFence editPlace) {
        // Without location permission the requested place is held in `pendingGeoPlace`, and either
        // the rationale dialog is shown or, when the system will no longer show a prompt, a toast
        // explains this and the switch is reverted.
        if (LocationPermissions.hasLocationPermission(getContext())) {
            Intent intent = new Intent(getActivity(), GeoLockActivity.class);
            // The rule's label identifies the item being edited; a group rule also passes its
            // group id under the colour extra.
            intent.putExtra(getString(R.string.entity_id_extra), lockConfig.getLabel());
            if (editPlace != null) {
                intent.putExtra(getString(R.string.geo_lock_json_extra), new Gson().toJson(editPlace, GeoFence.class));
            }
            if(lockConfig instanceof GroupLockRule) {
                intent.putExtra(getString(R.string.color_extra),((GroupLockRule) lockConfig).getGroupId());
            }
            startActivityForResult(intent, 14);
            pendingGeoPlace = null;
        } else {
            pendingGeoPlace = editPlace;
            if (LocationPermissions.shouldShowRationale(getActivity()) || !LocationPermissions.wasPermissionAsked(getContext())) {
                LocationPermissions.showLocationRationale(ConfigureLockFragment.this, dialogClickListener);
            } else {
                Toast.makeText(getContext(), R.string.no_rationale_toast, Toast.LENGTH_LONG).show();
                revertToPreviousLock();
            }
        }
    }

    private void openGeoLockWithoutPlace() {
        openGeoLock(null);
    }

    /**
     * The seven toggles are kept in display order, and their list index is the column used with
     * `weekStart` to map a toggle to a weekday.
     */
    private void setupWeekDays() {
        dayToggles = new ArrayList<>();
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day1));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day2));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day3));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day4));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day5));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day6));
        dayToggles.add((ToggleButton) rootView.findViewById(R.id.tb_week_day7));

        setupTimeRange(lockConfig.getMode() == 2);
    }


    /**
     * Fills the day toggles and time labels from the schedule and creates the listeners used by
     * the time pickers. `isActive` only enables or disables the day toggles. The listener is
     * attached before `setChecked`, so any state change made here fires `onCheckedChanged`, which
     * writes back the value just read.
     */
    private void setupTimeRange(final boolean isActive) {
        final FragmentActivity context = getActivity();
        final CurfewSchedule schedule = lockConfig.getSchedule();

        weekStart = WeekdayUtils.getFirstDayIndex(context);
        String[] days = WeekdayUtils.getLocalizedWeekdays(context);

        for (int i = 0; i < dayToggles.size(); i++) {
            ToggleButton dayToggle = dayToggles.get(i);
            dayToggle.setOnCheckedChangeListener(this);
            dayToggle.setTextOff(days[i]);
            dayToggle.setTextOn(days[i]);
            dayToggle.setChecked(schedule.isDayLocked(i, weekStart));
            dayToggle.setEnabled(isActive);
        }

        timeFromView = (TextView) rootView.findViewById(R.id.btn_time_from);
        timeToView = (TextView) rootView.findViewById(R.id.btn_time_to);
        timeFromView.setOnClickListener(this);
        timeToView.setOnClickListener(this);

        showTime(timeFromView, schedule.getCurfewStart());
        showTime(timeToView, schedule.getCurfewEnd());

        // The start time is stored without checking it against the end time; `isTimeRangeValid`
        // catches a bad order when the user tries to leave.
        fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                schedule.setCurfewStart(hourOfDay, minute);
                showTime(timeFromView, schedule.getCurfewStart());
            }
        };

        toTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Updates are only applied while the picker view is on screen.
                if (view.isShown()) {
                    int[] time = schedule.getCurfewStart();
                    // The end must be strictly later than the start on the same day. Example: with
                    // a start of 22:00, an end of 21:30 or 22:00 shows the wrong interval dialog
                    // and keeps the old end, while 22:15 is accepted.
                    if (time[0] > hourOfDay || time[0] == hourOfDay && time[1] >= minute) {
                        showWrongIntervalDialog(getActivity());
                        return;
                    }
                    schedule.setCurfewEnd(hourOfDay, minute);
                    showTime(timeToView, schedule.getCurfewEnd());
                }
            }
        };
    }

    private void showWrongIntervalDialog(FragmentActivity activity) {
        new BrariliaDialog.Builder(activity)
                .setTitle(R.string.wrong_interval_title)
                .setMessage(R.string.wrong_interval_content)
                .show(activity.getSupportFragmentManager());

    }
    /**
     * Only modes 2 and 3 have a message text. The exit button uses this fragment as its listener,
     * so its click reaches `onClick` as `btn_negative`.
     */
    private void showNotConfiguredDialog(FragmentActivity activity) {
        int content = 0;
        if(lockConfig.getMode() == 2) {
            content = R.string.scheduled_lock_not_configured_content;
        } else if(lockConfig.getMode() == 3) {
            content = R.string.geo_lock_not_configured_content;
        }
        new BrariliaDialog.Builder(activity)
                .setTitle(R.string.lock_not_configured_title)
                .setMessage(content)
                .setNegativeButton(R.string.btn_exit, this)
                .show(activity.getSupportFragmentManager());

    }

    /**
     * The hour and minute are joined unpadded and parsed as 24-hour time, then shown in the
     * device's 12- or 24-hour style. Example: {7, 5} becomes "7:5", which parses to 07:05 and
     * shows as "07:05" or "07:05" with an AM/PM marker. If parsing fails, the label keeps its
     * previous text.
     */
    private void showTime(TextView view, int[] time) {
        String timeString = time[0] + ":" + time[1];
        SimpleDateFormat df_24 = new SimpleDateFormat("HH:mm");
        try {
            Date date = df_24.parse(timeString);
            if (!DateFormat.is24HourFormat(getContext())) {
                SimpleDateFormat df_12 = new SimpleDateFormat("hh:mm a");
                view.setText(df_12.format(date));
            } else {
                view.setText(df_24.format(date));
            }
        } catch (ParseException ignored) {
        }
    }

    public int getLockType() {
        return lockConfig.getMode();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int dayOfWeek = dayToggles.lastIndexOf(buttonView);
        lockConfig.getSchedule().setDayLocked(dayOfWeek, weekStart, isChecked);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        CurfewSchedule schedule = lockConfig.getSchedule();
        switch (v.getId()) {
            case R.id.btn_negative: //exit clicked
                host.refresh();
                break;
            case R.id.btn_time_from:
                int[] fromTime = schedule.getCurfewStart();

                new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT,
                        fromTimeListener, fromTime[0], fromTime[1], DateFormat.is24HourFormat(context)).show();
                break;
            case R.id.btn_time_to:
                int[] toTime = schedule.getCurfewEnd();
                new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT,
                        toTimeListener, toTime[0], toTime[1], DateFormat.is24HourFormat(context)).show();
                break;
            case R.id.scheduled_lock:
                openUpgrade(Feature.SCHEDULED_LOCK);
                break;
            case R.id.geo_lock:
                openUpgrade(Feature.GEO_LOCK);
                break;
            case R.id.switch_btn:
                // The tag set in `setupLockViews` holds the mode for this switch; by the time the
                // click arrives, the switch already shows its new checked state, which
                // `applyLockType` reads.
                int lockType = (int) v.getTag();
                applyLockType(lockType);
                break;
            case R.id.edit_group_settings:
                Intent editGroup = new Intent(getActivity(), EditGroupActivity.class);
                editGroup.putExtra(getString(R.string.entity_id_extra), group.getLabel());
                editGroup.putExtra("extra_starting_tab", 1);
                startActivityForResult(editGroup, 1009);
                TrackingEvents.reportEvent(TrackingEvents.appChangeGroupSettingsOpenEvent, null);
                break;
            case R.id.remove_app_settings:
                removeFromGroup();
                break;
            case R.id.group_settings_top_layer:
                TrackingEvents.reportManagedStatus("AppEditView", "inactive");
                break;
        }
    }

    private void removeFromGroup() {
        // The header slides up by its own height and fades over 300 ms. Only when the animation
        // ends is the app removed from the group and the group saved. The app's rule then drops
        // its group name, takes a copy of the group's lock settings and is saved as a standalone
        // app.
        groupInfoLayout.animate().translationY(-groupInfoLayout.getHeight()).alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                group.removeMember(packageName);
                AppGroupManager.saveGroup(group);

                ((PackageLockRule) lockConfig).setProfileName(null);
                lockConfig.copyFrom(group);
                LockedAppManager.saveAppInfo((PackageLockRule) lockConfig);
                groupInfoLayout.setVisibility(View.GONE);
                groupSettingsLayer.setVisibility(View.GONE);
                ((ConfigureAppLockActivity) getActivity()).setGroupIconVisible(false);
                TrackingEvents.reportEvent(TrackingEvents.appRemoveFromGroupOpenEvent, "AppEditView");
            }
        });
    }


    private void openUpgrade(Feature feature) {
        UpgradeActivity.startFromFragment(this, feature, 15);
    }

    /**
     * Applies one switch change. Turning a mode on unchecks and disables the other two rows and
     * stores that mode; turning it off stores mode 0. The rule is saved through the host on every
     * call, whichever branch runs.
     */
    private void applyLockType(int lockType) {
        if (lockType == 1) {
            ViewHelper.setRowEnabled(passLockRow, passLockSwitch.isChecked());
            if (passLockSwitch.isChecked()) {
                geoSwitch.setChecked(false);
                scheduledSwitch.setChecked(false);
                ViewHelper.setRowEnabled(geoLockRow, false);
                ViewHelper.setRowEnabled(scheduledLockRow, false);
                lockConfig.setMode(1);
            } else {
                lockConfig.setMode(0);
            }
        } else if (lockType == 2) {
            ViewHelper.setRowEnabled(scheduledLockRow, scheduledSwitch.isChecked());

            if (scheduledSwitch.isChecked()) {
                geoSwitch.setChecked(false);
                passLockSwitch.setChecked(false);
                ViewHelper.setRowEnabled(geoLockRow, false);
                placesList.setEnabled(false);
                ViewHelper.setRowEnabled(passLockRow, false);
                lockConfig.setMode(2);

            } else {
                lockConfig.setMode(0);
            }
        } else if (lockType == 3) {
            ViewHelper.setRowEnabled(geoLockRow, geoSwitch.isChecked());
            placesList.setEnabled(geoSwitch.isChecked());
            if (geoSwitch.isChecked()) {
                scheduledSwitch.setChecked(false);
                passLockSwitch.setChecked(false);
                ViewHelper.setRowEnabled(scheduledLockRow, false);
                ViewHelper.setRowEnabled(passLockRow, false);
                // Geo mode is not stored until at least one place exists; with no places the place
                // editor opens first, and its result sets mode 3 or reverts the switch.
                if (lockConfig.getGeoFences() == null || lockConfig.getGeoFences().size() == 0) {
                    openGeoLockWithoutPlace();
                } else {
                    lockConfig.setMode(3);
                }
            } else {
                lockConfig.setMode(0);
            }
        } else {
            ViewHelper.setRowEnabled(passLockRow, false);
            ViewHelper.setRowEnabled(scheduledLockRow, false);
            ViewHelper.setRowEnabled(geoLockRow, false);
        }
        if (host != null) {
            host.save();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            editingIndex = -1;
            openGeoLockWithoutPlace();
        } else {
            int index = position - 1;
            editingIndex = index;
            openGeoLock(lockConfig.getGeoFences().get(index));
        }
    }

    // position 0 adds a new place, any other position removes the place before it
    public void onPlaceIconClick(int position) {
        if (position == 0) {
            openGeoLockWithoutPlace();
        } else {
            lockConfig.getGeoFences().remove(position - 1);
            placesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when the start is strictly before the end within one day. Example: 08:30 to 08:45
     * is valid, while 09:00 to 08:59 and 08:30 to 08:30 are not.
     */
    private boolean isTimeRangeValid() {
        CurfewSchedule schedule = lockConfig.getSchedule();
        int[] fromTime = schedule.getCurfewStart();
        int[] toTime = schedule.getCurfewEnd();
        return (fromTime[0] <= toTime[0] &&
                (fromTime[0] != toTime[0] || (fromTime[1] < toTime[1])));
    }

    /**
     * Returns false, after showing a dialog, when scheduled mode has a bad time range or no locked
     * day, or when geo mode has no place. Other modes always pass.
     */
    public boolean validateBeforeLeave() {
        if (lockConfig.getMode() == 2) {
            if (!isTimeRangeValid()) {
                showWrongIntervalDialog(getActivity());
                return false;
            }
            if (!lockConfig.getSchedule().hasAnyLockedDay()) {
                showNotConfiguredDialog(getActivity());
                return false;
            }
        }else if(lockConfig.getMode() == 3) {
            if((lockConfig.getGeoFences() == null) || (lockConfig.getGeoFences().size() == 0)) {
                showNotConfiguredDialog(getActivity());
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the user stays on the screen while validation
        // fails.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return (!validateBeforeLeave());
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LocationPermissions.REQUEST_LOCATION_PERMISSION: {
                // An empty result array counts as a denial. A grant reopens the place editor for
                // the place that was pending before the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGeoLock(pendingGeoPlace);
                } else {
                    revertToPreviousLock();
                }
            }
        }
    }


}
