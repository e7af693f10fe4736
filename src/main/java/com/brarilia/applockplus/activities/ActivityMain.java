/*
 * Hosts the main lock screen: a pager whose first page is the apps list, plus, in the full build,
 * a groups page, tabs, a floating add-group button and a navigation drawer with an upgrade item.
 * onCreate reads the managed state once into isLiteVersion, and initViews builds either the
 * one-page lite layout or the full one from it. Later callbacks test the same flag, because the
 * drawer, tabs, button and toolbar logo exist in only one of the two layouts. onResume re-matches
 * the button to the selected tab, may show a device-admin snackbar, and refreshes the drawer's
 * profile and license info; event callbacks also refresh these. A two-step first-time tour, over
 * the groups tab and then a group icon, starts once both a window focus gain and a tryShowFtu call
 * have happened, whichever order they come in, through the shared ftuPending flag.
 */
package com.brarilia.applockplus.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilia.applockplus.ActionCallbacks;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.adapters.AppsGroupsPagerAdapter;
import com.brarilia.applockplus.auth.LockListFragment;
import com.brarilia.applockplus.auth.GroupListFragment;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.ui.FtuOverlay;
import com.brarilia.applockplus.ui.FtuTooltip;
import com.brarilia.applockplus.ui.UiUtils;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.applockplus.utils.tracking.RemoteConfigHelper;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.dialogs.SocialShare;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.events.ProfileUpdatedEvent;
import com.brarilia.common.preferences.ChangelogDialog;
import com.brarilia.common.preferences.DeviceInfo;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.brarilia.common.analytics.MixpanelTracker;
import com.brarilia.common.ui.DrawerBuilder;
import com.brarilia.common.ui.SimpleSwitch;
import com.crashlytics.android.Crashlytics;

/**
 * The activity is its own listener for app bar offsets, which fade the header icon and
 * description. It also handles clicks on the add-group button, the header icon and the upgrade
 * button, and clicks on drawer items.
 */
public class ActivityMain extends BaseEventActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, DrawerBuilder.OnItemClickListener {

    private String TAG = ActivityMain.class.getSimpleName();
    private FloatingActionButton addGroupFab;
    private AppsGroupsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private View toolbarLogo;
    /**
     * This animator and descAnimator are never started; onOffsetChanged scrubs them to a play time
     * taken from the scroll offset.
     */
    private ObjectAnimator iconAnimator;
    private ObjectAnimator descAnimator;
    private View upgradeDrawerItem;
    /**
     * Starts false, matching a button shown at full size. animateFabForTab flips it, so each hide
     * or show animation runs once per tab change rather than on every call.
     */
    boolean fabHidden = false;
    private int fabAnimationDuration;
    private RemoteConfigHelper remoteConfigHelper;
    /**
     * Set in onCreate before initViews. In lite mode drawerLayout, navigationDrawer,
     * upgradeDrawerItem and groupsTabFragment are never assigned and stay null.
     */
    private boolean isLiteVersion = false;
    private GroupListFragment groupsTabFragment;
    private LockListFragment appsTabFragment;
    /**
     * Whichever of tryShowFtu or a focus gain comes first sets this flag, and the second of the
     * two then starts the groups tour. Volatile makes a write from one thread visible to reads on
     * another.
     */
    private volatile boolean ftuPending = false;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Looked up lazily in showFtuOn, so it is null until the tour first highlights a view;
     * onWindowFocusChanged checks for that null.
     */
    private FtuOverlay ftuOverlay;
    private SimpleSwitch pokemodeSwitch;
    private DrawerLayout drawerLayout;
    private Snackbar deviceAdminSnackbar;
    private DrawerBuilder navigationDrawer;
    private View pokemodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the slide animations apply to this activity's entrance.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be read before initViews, which picks the one-page or two-page pager and the lite
        // or full toolbar from this flag.
        isLiteVersion = ManagedState.isManagedState();

        final String gcmId = "gcm id - " + CommonSettings.getGcmId();

        initViews();

        setupIconAnimations();

        // The protected-apps screen is offered at most once, because the flag is stored right
        // after the launch, whatever the user does on that screen.
        if (GrantPrivilegesActivity.isHuaweiProtectedAppsAvailable(this)
                && !SharedPrefs.getBooleanWithDefault(this, "prefs_protected_apps_asked", false)) {
            GrantPrivilegesActivity.launchForProtectedApps(this);
            SharedPrefs.putBoolean(this, "prefs_protected_apps_asked", true);
        }

        pokemodeLayout = findViewById(R.id.pokemodeLayout);
        pokemodeSwitch = (SimpleSwitch) findViewById(R.id.pokemode_switch);
        pokemodeSwitch.setClickable(true);
        // The switch starts from the stored mode. Each toggle stores the new mode and reloads the
        // apps tab list so the list reflects it.
        pokemodeSwitch.setChecked(PokemonMode.isPokeModeOn(this));
        pokemodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PokemonMode.setPokeModeOn(ActivityMain.this, isChecked);

                appsTabFragment.reloadList();

            }
        });


        // Created here so that each onResume can fetch the remote config through it.
        remoteConfigHelper = new RemoteConfigHelper();
        ChangelogDialog.showChangelog(this, R.mipmap.ic_launcher, R.string.whats_new_title,
                R.string.whats_new_btn, R.array.whats_new_content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isLiteVersion) {
            // Posted with a 300 ms delay on the button's queue. The selected tab then decides the
            // button state: tab 0, the apps list, hides it, and tab 1, the groups list, brings it
            // back.
            addGroupFab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateFabForTab(tabLayout.getSelectedTabPosition());
                }
            }, 300);
        }
        // The snackbar is offered while the app is not device admin and has been dismissed fewer
        // than 5 times. For example, a stored count of 4 still shows it, and a count of 5 does
        // not.
        int timesDismissed = SharedPrefs.getIntWithDefault(this, "timesDevAdminDismissed", 0);
        if (!DeviceInfo.isDeviceAdmin(this) && timesDismissed < 5) {
            // Built once and reused across resumes. The isShown check avoids a second show while
            // the bar is still on screen.
            if (deviceAdminSnackbar == null) {
                showDeviceAdminSnackbar();
            }
            if (!deviceAdminSnackbar.isShown()) {
                deviceAdminSnackbar.show();
            }
        }

        // The profile and license views live in the drawer, which is built only when the layout is
        // not lite.
        if (!isLiteVersion) {
            updateProfileInfo();
            updateLicenseInfo();
        }
        remoteConfigHelper.fetchRemoteConfig();

        // The switch row is visible only when PokemonMode reports its target app installed.
        pokemodeLayout.setVisibility(PokemonMode.isPokemonGoInstalled(this) ? View.VISIBLE : View.GONE);
        // The mode may have been turned on elsewhere (PokemonActivity) while this screen was away.
        pokemodeSwitch.setChecked(PokemonMode.isPokeModeOn(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Until the groups FTU is marked done, the timed FTU tracking event is sent on each pause.
        if (!AppPrefs.isGroupsFtu(this)) {
            TrackingEvents.trackEvent(TrackingEvents.ftuGroupsEvent);
        }
    }

    /**
     * One half of the handshake with onWindowFocusChanged. If a focus gain has already set the
     * flag, the tour starts now; otherwise this call sets the flag and the next focus gain starts
     * the tour.
     */
    public void tryShowFtu() {
        if (ftuPending) {
            showGroupsTabFtu();
        } else {
            ftuPending = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // groupsTabFragment is non-null only in the full build, so lite never shows the groups FTU. A
        // focus gain while the overlay is visible only sets the flag and does not restart the FTU.
        if (hasFocus && groupsTabFragment != null) {
            if (ftuPending && (ftuOverlay == null || ftuOverlay.getVisibility() != View.VISIBLE)) {
                showGroupsTabFtu();
            } else {
                ftuPending = true;
            }
        }
    }

    /**
     * Builds the indefinite snackbar without showing it; onResume shows it. The action button and
     * a tap anywhere on the bar both open device-admin setup and dismiss the bar, and that
     * dismissal also counts toward the limit of 5.
     */
    public void showDeviceAdminSnackbar() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GrantPrivilegesActivity.launchForDeviceAdmin(ActivityMain.this);
                deviceAdminSnackbar.dismiss();

            }
        };
        deviceAdminSnackbar = Snackbar.make(coordinatorLayout, R.string.deviceadmin_managed_title, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.WHITE)
                .setAction(R.string.deviceadmin_button, listener);
        ViewGroup layout = (ViewGroup) deviceAdminSnackbar.getView();
        layout.setBackgroundColor(UiUtils.resolveColor(this, R.color.fresh_orange));
        layout.setOnClickListener(listener);
        // snackbar_text is the support library's message view. Removing its padding and forcing
        // one ellipsized line keeps the title to a single row on the orange bar.
        TextView tv = (TextView) layout.findViewById(R.id.snackbar_text);
        tv.setPadding(0, 0, 0, 0);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        deviceAdminSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // The tracking event is skipped while the activity is finishing, but the count
                // below is still incremented either way.
                if (!isFinishing()) {
                    TrackingEvents.logEvent(TrackingEvents.devAdminSnackbarDismissed);
                }

                // Read, increment and write back: for example, a stored 2 becomes 3. onResume
                // stops offering the bar once the count reaches 5.
                int timesDismissed = SharedPrefs.getIntWithDefault(ActivityMain.this, "timesDevAdminDismissed", 0);
                SharedPrefs.putInt(ActivityMain.this, "timesDevAdminDismissed", ++timesDismissed);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });
    }

    private void initViews() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        // appsTabFragment is created before the adapter because both pager variants take it as their
        // first page.
        appsTabFragment = new LockListFragment();

        ((AppBarLayout) findViewById(R.id.appbar)).addOnOffsetChangedListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Lite passes null for the second page and leaves groupsTabFragment null, which also disables
        // the FTU in onWindowFocusChanged.
        if (isLiteVersion) {
            pagerAdapter = new AppsGroupsPagerAdapter(this, getSupportFragmentManager(), appsTabFragment, null);
        } else {
            groupsTabFragment = new GroupListFragment();
            pagerAdapter = new AppsGroupsPagerAdapter(this, getSupportFragmentManager(), appsTabFragment, groupsTabFragment);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        addGroupFab = (FloatingActionButton) findViewById(R.id.fab_add_group);

        // hide add group button for lite version.
        if (!isLiteVersion) {
            // Full build: tab selection drives the pager and the button, and the drawer with its
            // upgrade item is built.
            setupTabsAndDrawer();
        } else {
            // Lite build: a toolbar logo stands in for the hidden tabs, and onOffsetChanged fades
            // it in as the app bar collapses.
            toolbarLogo = findViewById(R.id.iv_toolbar_logo);
            toolbarLogo.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            addGroupFab.setVisibility(View.GONE);
            TextView desc = (TextView) findViewById(R.id.tv_desc);
            desc.setText(R.string.apps_locked);
        }
        setupTitleFont();

        // Shared by the hide and show animations in animateFabForTab.
        fabAnimationDuration = getResources().getInteger(R.integer.fab_animation_duration);
    }

    private void setupTitleFont() {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        try {
            // A missing or unreadable font asset throws here, and the catch leaves both collapsed
            // and expanded titles in the default typeface.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/KievitCompPro-Light.ttf");
            collapsingToolbar.setCollapsedTitleTypeface(typeface);
            collapsingToolbar.setExpandedTitleTypeface(typeface);

        } catch (Exception e) {
            /* ignore - we will use default title type face */
        }
    }

    private void setupTabsAndDrawer() {
        addGroupFab.setOnClickListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab moves the pager to that position and then hides or shows the add-group
        // button for it.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
                animateFabForTab(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });


        // Inflated on its own so updateLicenseInfo can find its license text and button later. Its
        // button click goes to onClick through this activity.
        upgradeDrawerItem = View.inflate(this, R.layout.item_drawer_upgrade, null);
        ((Button) upgradeDrawerItem.findViewById(R.id.upgrade_button)).setOnClickListener(this);

        // onItemClick treats id 0 as settings and id 1 as about, matching the order of the two
        // items added here.
        navigationDrawer = new DrawerBuilder(this).setHeaderBackground(R.drawable.drawer_background)
                .setIcon(R.drawable.ic_launcher_without_padding)
                .addItem(R.drawable.settings, R.string.Settings)
                .addItem(R.drawable.about, R.string.About)
                .addCustomView(upgradeDrawerItem)
                .setShareDescription(R.string.share_dialog_details)
                .attachTo((FrameLayout) findViewById(R.id.drawer_content));
    }

    /**
     * fabHidden records that the FAB is hidden or hiding. Tab 0 scales it to 0 and then
     * makes it INVISIBLE. Tab 1 makes it visible and overshoots it back to full size, but only if
     * it was hidden. Repeat calls for the same tab and other positions do nothing.
     */
    private void animateFabForTab(int tabPosition) {
        if (tabPosition == 0 && !fabHidden) {
            fabHidden = true;
            // Ends as INVISIBLE rather than GONE, so the button keeps its layout space while
            // hidden.
            addGroupFab.animate().scaleX(0).scaleY(0).setDuration(fabAnimationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    addGroupFab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (tabPosition == 1 && fabHidden) {
            fabHidden = false;
            addGroupFab.animate().scaleY(1).scaleX(1).setInterpolator(new OvershootInterpolator())
                    .setDuration(fabAnimationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    addGroupFab.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    /**
     * Fills the drawer header from the stored profile, with the name formed from first and last
     * name joined by one space. When no profile is stored, the header keeps its current values,
     * and only a crash-log line with the anonymous and registered flags is recorded.
     */
    private void updateProfileInfo() {
        UserAvatar userProfile = UserAvatar.loadStored();
        if (userProfile != null) {
            navigationDrawer.setProfilePicture(userProfile.getPictureBitmap());
            navigationDrawer.setEmail(userProfile.getEmail());
            navigationDrawer.setName(userProfile.getFirstName() + " " + userProfile.getLastName());
        } else {
            Crashlytics.log(String.format("user profile is null (is_anonymous=%s, is_registered=%s)",
                    com.brarilia.common.AppPrefs.isAnonymousUser(this), com.brarilia.common.AppPrefs.isRegistered(this)));
        }
    }

    /**
     * Three outcomes. Paid, or both scheduled and geo lock in use, shows the pro label and hides
     * the upgrade button. Exactly one of the two in use shows a semi-pro line naming that feature
     * and a get-more button. Neither in use hides the label and shows the default upgrade button.
     */
    private void updateLicenseInfo() {
        final TextView licenseInfoView = (TextView) upgradeDrawerItem.findViewById(R.id.license_info);
        final Button upgradeButton = (Button) upgradeDrawerItem.findViewById(R.id.upgrade_button);
        boolean isScheduledLockInUse = LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK);
        boolean isGeoLockInUse = LicensingHelper.checkFeature(Feature.GEO_LOCK);

        if (LicensingHelper.isPaid() || (isScheduledLockInUse && isGeoLockInUse)) {
            licenseInfoView.setText(R.string.license_you_are_pro);
            licenseInfoView.setVisibility(View.VISIBLE);
            licenseInfoView.setTextColor(UiUtils.resolveColor(this, R.color.fresh_blue));

            // INVISIBLE rather than GONE keeps the button's space in the drawer item.
            upgradeButton.setVisibility(View.INVISIBLE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);

            if (isGeoLockInUse || isScheduledLockInUse) {
                // Only one flag can be true here, since both true took the first branch. For
                // example, geo lock alone gives the geo lock title.
                int featureTitleResId = (isScheduledLockInUse ? Feature.SCHEDULED_LOCK : Feature.GEO_LOCK).getTitleResId();
                // Html.fromHtml lets the semi-pro string resource carry markup around the inserted
                // feature title.
                licenseInfoView.setText(Html.fromHtml(getString(R.string.license_semi_pro, getString(featureTitleResId))));
                licenseInfoView.setVisibility(View.VISIBLE);

                upgradeButton.setText(R.string.license_get_more);
            } else {
                licenseInfoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Refreshes the drawer header whenever a profile update event is delivered.
     */
    public void onEventMainThread(ProfileUpdatedEvent event) {
        updateProfileInfo();
    }

    /**
     * License list changes re-run the upgrade-item logic, but only when the layout is not lite,
     * because lite has no upgrade item.
     */
    public void onEventMainThread(LicenseList event) {
        if (!isLiteVersion) {
            updateLicenseInfo();
        }
    }

    /**
     * Step 1 of the tour, skipped once the groups FTU is marked done. After 300 ms it searches the
     * tab strip for the view whose text matches the groups label and highlights it; when that
     * animation ends, a tooltip appears. Cancelling the tooltip moves to step 2 on a group icon,
     * and accepting it ends the tour without marking it done.
     */
    public void showGroupsTabFtu() {
        if (AppPrefs.isGroupsFtu(this)) {
            return;
        }

        Handler handler = new Handler(getMainLooper());

        // The screen size is measured once and passed to setCoordinates for the tooltips of both
        // steps.
        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();
        defaultDisplay.getSize(screenSize);

        final ActionCallbacks iconFtu = new ActionCallbacks() {

            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                showGroupsIconFtu(screenSize);
            }
        };
        final FtuOverlay.AnimationEndListener showTooltipAction = new FtuOverlay.AnimationEndListener() {
            @Override
            public void onAnimationEnd(float centerX, float centerY, float radius) {
                final FtuTooltip tooltip = new FtuTooltip.Builder(ActivityMain.this,
                        (RelativeLayout) findViewById(R.id.main_content))
                        .setTitle(R.string.tooltip_groups_tab_title)
                        .setDescription(R.string.tooltip_groups_tab_desc)
                        .setListener(iconFtu)
                        .setPosition(FtuTooltip.Position.ABOVE_RIGHT)
                        .setCoordinates(centerX, centerY, screenSize, radius)
                        .build();
                tooltip.show();
            }
        };

        // The FTU tracking event is timed from when the highlight starts. It is sent when step
        // 2 is cancelled, or on pause while the FTU is unfinished.
        handler.postDelayed(new Runnable() {
            public void run() {
                highlightTabByText((ViewGroup) findViewById(R.id.tabs),
                        getString(R.string.groups), showTooltipAction);

                TrackingEvents.timeEvent(TrackingEvents.ftuGroupsEvent);
            }
        }, 300);
    }

    /**
     * Step 2. After 300 ms it asks the apps tab for a group icon view; if there is one, it
     * highlights it and shows the second tooltip. Cancelling that tooltip hides the overlay, sends
     * the timed event and marks the FTU done, so it never starts again. With no icon, only the
     * overlay is hidden and the FTU stays unfinished.
     */
    private void showGroupsIconFtu(final Point screenSize) {
        Handler handler = new Handler(getMainLooper());
        final ActionCallbacks iconFtu = new ActionCallbacks() {

            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                ftuOverlay.setVisibility(View.GONE);
                TrackingEvents.trackEvent(TrackingEvents.ftuGroupsEvent);
                AppPrefs.setGroupsFtu(ActivityMain.this);
            }
        };
        final FtuOverlay.AnimationEndListener showTooltipAction = new FtuOverlay.AnimationEndListener() {
            @Override
            public void onAnimationEnd(float centerX, float centerY, float radius) {
                final FtuTooltip tooltip = new FtuTooltip.Builder(ActivityMain.this,
                        (RelativeLayout) findViewById(R.id.main_content))
                        .setTitle(R.string.tooltip_groups_icon_title)
                        .setDescription(R.string.tooltip_groups_icon_desc)
                        .setListener(iconFtu)
                        .setPosition(FtuTooltip.Position.BOTTOM_LEFT)
                        .setCoordinates(centerX, centerY, screenSize, radius)
                        .build();
                tooltip.show();
            }
        };

        handler.postDelayed(new Runnable() {
            public void run() {
                View groupIcon = appsTabFragment.findGroupIconView();
                if (groupIcon != null) {
                    showFtuOn(groupIcon, showTooltipAction);
                } else {
                    ftuOverlay.setVisibility(View.GONE);
                }
            }
        }, 300);
    }

    /**
     * Depth-first search for a TextView whose text equals the label, ignoring case. A match
     * returns from the current level only; the caller's loop keeps going over its remaining
     * children.
     */
    private void highlightTabByText(ViewGroup vg, String text, FtuOverlay.AnimationEndListener action) {
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = vg.getChildAt(i);
            if (child instanceof TextView &&
                    ((TextView) child).getText().toString().equalsIgnoreCase(text)) {
                showFtuOn(child, action);
                return;
            }
            if (child instanceof ViewGroup) {
                highlightTabByText((ViewGroup) child, text, action);
            }
        }
    }

    /**
     * The overlay is looked up only on first use. Each call makes it visible, moves it over target,
     * offset by the status bar height, and starts the animation whose end callback shows the
     * tooltip.
     */
    public void showFtuOn(View target, FtuOverlay.AnimationEndListener animationEndListener) {
        if (ftuOverlay == null) {
            ftuOverlay = ((FtuOverlay) findViewById(R.id.ftu));
        }
        ftuOverlay.setVisibility(View.VISIBLE);
        ftuOverlay.positionOver(target, UiUtils.getStatusBarHeight(ActivityMain.this));
        ftuOverlay.startAnimation(animationEndListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both animators fade alpha from 1 to 0 over 50 ms and are only scrubbed, never started. For
     * example, 25 px of collapse is 25 ms into the fade, and 50 px or more is fully transparent.
     */
    private void setupIconAnimations() {
        final View imageView = findViewById(R.id.iv_icon);
        final View textView = findViewById(R.id.tv_desc);

        iconAnimator = ObjectAnimator.ofFloat(imageView, "Alpha", 1f, 0f);
        descAnimator = ObjectAnimator.ofFloat(textView, "Alpha", 1f, 0f);

        iconAnimator.setDuration(50);
        descAnimator.setDuration(50);
        iconAnimator.setCurrentPlayTime(0);
        descAnimator.setCurrentPlayTime(0);
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_add_group:
                // Opens group creation for a result with request code 0.
                startActivityForResult(new Intent(this, CreateGroupActivity.class), 0);
                break;

            case R.id.upgrade_button:
                drawerLayout.closeDrawer(GravityCompat.START);
                UpgradeActivity.launch(this, null);
                break;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the app bar is fully expanded and negative while it collapses,
        // so its absolute value is the collapsed distance in pixels.
        int offset = Math.abs(verticalOffset);
        if (offset <= 50) {
            iconAnimator.setCurrentPlayTime(offset);
            if (offset <= 50) {
                descAnimator.setCurrentPlayTime(offset);
            }
        } else {
            // Past 50 px both animators are pinned at their end, so the icon and description stay
            // hidden.
            iconAnimator.setCurrentPlayTime(iconAnimator.getDuration());
            descAnimator.setCurrentPlayTime(descAnimator.getDuration());
        }

        // Lite only: once the icon fade is complete, the logo's alpha is offset divided by the
        // total scroll range. For example, an offset of 150 in a range of 300 gives 0.5; while the
        // icon is still fading, the logo stays at 0.
        int scrollDistance = appBarLayout.getTotalScrollRange();
        if (offset <= scrollDistance && iconAnimator.getCurrentPlayTime() >= iconAnimator.getDuration() && isLiteVersion) {
            toolbarLogo.setAlpha(offset * 1f / scrollDistance);
        } else {
            if (isLiteVersion)
                toolbarLogo.setAlpha(0);
        }
    }


    @Override
    public void onBackPressed() {
        // drawerLayout is null in the lite build, so there back always goes to the default
        // handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ids 0 and 1 are the settings and about items, and the other ids are the drawer's share
     * buttons. Every id, including unknown ones, closes the drawer afterwards.
     */
    @Override
    public void onItemClick(View view, int id) {
        switch (id) {
            case 0:
                startActivity(new Intent(this, ALSettingsActivity.class));
                break;

            case 1:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            // Facebook and Google Plus use the same message with the store URL; Twitter uses its
            // own string.
            case R.id.share_facebook_button:
                FacebookConnectActivity.launchShare(this,
                        getString(R.string.app_title),
                        getString(R.string.share_fb_gp, getString(R.string.play_url)));
                break;

            case R.id.share_twitter_button:
                SocialShare.TWITTER.share(this,
                        getString(R.string.share_twitter, getString(R.string.play_url)));
                break;

            case R.id.share_gplus_button:
                SocialShare.GOOGLE_PLUS.share(this,
                        getString(R.string.share_fb_gp, getString(R.string.play_url)));
                break;
            default:
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        // Sends queued analytics events before the activity is torn down.
        MixpanelTracker.getInstance().flush();
        super.onDestroy();
    }
}
