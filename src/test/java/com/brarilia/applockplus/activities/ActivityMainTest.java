/*
 * Robolectric tests of the main screen. They cover the apps and groups tabs with their lock icons,
 * the drawer, the device admin bar, the groups tooltips, the mode switch tied to
 * POKEMON_GO_PACKAGE and the managed layout. setUp empties the lock rules and groups, installs two
 * apps and runs AsyncTasks inline, so the lists fill synchronously. start builds ActivityMain
 * through setup and idles the main looper. row, lockIcon and tapLock then find a list row by its
 * shown name, read the drawable its lock icon was created from, and click that icon. Stored state
 * is checked through LockedAppManager, LockDao and the prefs, sometimes after reloading the cache
 * to prove it was written.
 */
package com.brarilia.applockplus.activities;

import static com.brarilia.applockplus.TestHost.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.db.LockDao;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.NewAppTest;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Packages installed in setUp under the labels Chat and Notes; rows are found by label, rules
     * by package.
     */
    static final String CHAT = "com.example.chat";
    static final String NOTES = "com.example.notes";
    /**
     * Installed only by the tests that need a member of the default System apps group.
     */
    static final String STORE = "com.android.vending";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so list loading has finished by the time start
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LockDao is a process-wide singleton, so rules and groups outlive a test: start empty
        LockedAppManager.clearAllLockedApps();
        AppGroupManager.resetGroups();
        install(app, CHAT, "Chat");
        install(app, NOTES, "Notes");
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted adapter updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Controller of the activity that start built last; tests use it to pause, resume or destroy
     * that instance.
     */
    ActivityController<ActivityMain> controller;

    ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller.get();
    }

    /** The row of the list on the given tab whose name is text. */
    static View row(ActivityMain activity, int tab, String text) {
        // Selecting the page before reading it makes the pager lay it out.
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        idle();
        // The page is taken as the pager's child at the tab's index.
        RecyclerView list = (RecyclerView) pager.getChildAt(tab).findViewById(R.id.app_list);
        // Only rows the RecyclerView has laid out are its children, so an app scrolled out of view
        // is not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows on the apps tab (0) and on the groups tab use different ids for the name.
            TextView name = row.findViewById(tab == 0 ? R.id.applist_list_item_name : R.id.tv_name);
            if (name.getText().toString().equals(text)) return row;
        }
        return null;
    }

    static int lockIcon(View row) {
        // The two row layouts name the icon differently; whichever id exists in this row is used.
        ImageView icon = row.findViewById(row.findViewById(R.id.lock_icon) != null ? R.id.lock_icon : R.id.iv_lock_icon);
        // Returns the resource id the icon's drawable was created from, e.g.
        // R.drawable.lock_active for a locked row.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static void tapLock(View row) {
        row.findViewById(row.findViewById(R.id.lock_icon) != null ? R.id.lock_icon : R.id.iv_lock_icon).performClick();
        // Idles so the list rebinds and a fresh row lookup shows the new icon.
        idle();
    }

    @Test
    public void appsTabListsInstalledAppsWithTheirLockState() {
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        SpannableString styled = new SpannableString("Notes"); // a label some apps give with styling
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        // Gives Notes a label with a bold span; the row must still match the plain text.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(NOTES).applicationInfo.nonLocalizedLabel = styled;
        ActivityMain activity = start();

        View chat = row(activity, 0, "Chat");
        // A rule with mode 1 shows the active icon and the pass_lock description; an app with no
        // rule shows the plain lock icon.
        assertEquals(R.drawable.lock_active, lockIcon(chat));
        assertEquals(activity.getString(R.string.pass_lock),
                ((TextView) chat.findViewById(R.id.applist_list_item_desc)).getText().toString());
        assertEquals(R.drawable.lock, lockIcon(row(activity, 0, "Notes")));
    }

    @Test
    public void lockIconTogglesTheLockWhichIsStoredAndSurvivesARestart() throws Exception {
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        LockedAppManager.saveAppInfo(new PackageLockRule(NOTES, 1));
        ActivityMain activity = start();

        tapLock(row(activity, 0, "Notes"));
        // Tapping a locked app unlocks it at once, without opening a settings screen.
        assertEquals(R.drawable.lock, lockIcon(row(activity, 0, "Notes")));

        // restart: the cache is read again from applock.db
        controller.pause().stop().destroy();
        GroupsTest.flush(); // the saves queued on LockDao's thread
        // Dropping and reloading the cache makes the asserts read what was written to the
        // database, not what is in memory.
        LockedAppManager.clearCache();
        LockedAppManager.loadCache();
        assertEquals(1, LockedAppManager.getLockedAppInfo(CHAT).getMode());
        assertEquals("Chat", LockedAppManager.getLockedAppInfo(CHAT).getTitle());
        // The unlocked rule is kept with mode 0 rather than deleted, which is what lets the next
        // tap restore its lock type.
        assertEquals(0, LockedAppManager.getLockedAppInfo(NOTES).getMode());

        activity = start();
        assertEquals(R.drawable.lock_active, lockIcon(row(activity, 0, "Chat")));
        tapLock(row(activity, 0, "Notes")); // locks again with the lock type it had
        assertEquals(R.drawable.lock_active, lockIcon(row(activity, 0, "Notes")));
        GroupsTest.flush();
        LockedAppManager.clearCache();
        LockedAppManager.loadCache();
        assertEquals(1, LockedAppManager.getLockedAppInfo(NOTES).getMode());
        // checkLockState is the value the locker acts on, so the reloaded rule is checked from
        // that side too.
        assertEquals(1, LockedAppManager.getLockedAppInfo(NOTES).checkLockState(app)); // what the locker asks
    }

    @Test
    public void rowAndFirstLockTapOpenTheAppsLockSettings() {
        ActivityMain activity = start();

        tapLock(row(activity, 0, "Chat")); // never locked: no lock type to reuse
        Intent configure = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigureAppLockActivity.class.getName(), configure.getComponent().getClassName());
        // The package travels under the key stored in R.string.entity_id_extra, not under a fixed
        // string.
        assertEquals(CHAT, configure.getStringExtra(activity.getString(R.string.entity_id_extra)));

        row(activity, 0, "Notes").performClick();
        assertEquals(NOTES, shadowOf(activity).getNextStartedActivity()
                .getStringExtra(activity.getString(R.string.entity_id_extra)));
        // Opening the settings creates no rule for the app.
        assertNull(LockedAppManager.getLockedApps().get(CHAT));
    }

    @Test
    public void groupsTabListsDefaultAndUserGroupsAndLocksAWholeGroup() throws Exception {
        install(app, STORE, "Play Store");
        install(app, "com.whatsapp", "WhatsApp");
        // Default groups are built after the apps are installed, so membership comes from what is
        // installed at that point.
        AppGroupManager.loadDefaultGroups(app);
        AppGroupManager.saveGroup(new GroupLockRule("Work"));
        ActivityMain activity = start();

        assertEquals(R.drawable.lock, lockIcon(row(activity, 1, "Messengers")));
        assertEquals(R.drawable.lock, lockIcon(row(activity, 1, "Work")));
        View system = row(activity, 1, "System apps");
        // Of the default groups, System apps starts locked, while Messengers and the user group
        // Work start unlocked.
        assertEquals(R.drawable.lock_active, lockIcon(system));

        tapLock(system);
        // flush waits for LockDao's thread, so the group mode read back is the saved one.
        GroupsTest.flush();
        assertEquals(0, LockDao.getInstance().getGroups().get("System apps").getMode());
        // Unlocking the group also unlocks its member STORE, as the locker sees it.
        assertEquals(0, LockedAppManager.getLockedAppInfo(STORE).checkLockState(app));
        tapLock(row(activity, 1, "System apps"));
        GroupsTest.flush();
        assertEquals(1, LockDao.getInstance().getGroups().get("System apps").getMode());
        assertEquals(1, LockedAppManager.getLockedAppInfo(STORE).checkLockState(app)); // the member is locked

        tapLock(row(activity, 1, "Messengers")); // never locked: its details open on the apps to lock
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Messengers", details.getStringExtra(activity.getString(R.string.entity_id_extra)));
    }

    static View withText(View root, String text) {
        // Searches depth first, the view itself before its children, and returns the first
        // TextView whose text matches, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheLicenceLineShowsTheStoredLicence() {
        ActivityMain activity = start();
        View drawer = activity.findViewById(R.id.drawer_content);
        TextView licence = drawer.findViewById(R.id.license_info);
        // With no stored licence, the licence line is invisible.
        assertEquals(View.INVISIBLE, licence.getVisibility());

        ((View) withText(drawer, "Settings").getParent()).performClick();
        // The click goes to the label's parent, the row that holds the listener.
        assertEquals(ALSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((View) withText(drawer, "About").getParent()).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.findViewById(R.id.upgrade_button).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.findViewById(R.id.share_twitter_button).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet"));

        // a trial of scheduled lock, as licensing stores it
        CommonSettings.setLicenses(Collections.singletonList(new Gson().fromJson(
                "{\"relationships\":{\"app\":{\"data\":{\"id\":\"alsl0\"}}},\"attributes\":{\"type\":\"eval\"}}", License.class)));
        // The drawer reads the licences again on resume, so pause and resume pick up the new one.
        controller.pause().resume();
        assertEquals("You have Scheduled lock.", licence.getText().toString());
        // With a licence present, the upgrade button offers more instead of showing its default
        // text.
        assertEquals(activity.getString(R.string.license_get_more), ((TextView) drawer.findViewById(R.id.upgrade_button)).getText().toString());
    }

    @Test
    public void deviceAdminBarOpensTheGrantScreenAndStopsAfterFiveDismissals() {
        ActivityMain activity = start();
        View bar = withText(activity.findViewById(R.id.coordinator), activity.getString(R.string.deviceadmin_managed_title));
        assertTrue(bar.isShown());

        withText(activity.findViewById(R.id.coordinator), activity.getString(R.string.deviceadmin_button)).performClick();
        // The grant screen starts after a delay, so the clock is moved a second forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(GrantPrivilegesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The bar hides once its button is used.
        assertFalse(bar.isShown());

        // With the dismissal count at 5, the bar is no longer added on the next start.
        SharedPrefs.putInt(app, "timesDevAdminDismissed", 5);
        controller.pause().stop().destroy();
        activity = start();
        assertNull(withText(activity.findViewById(R.id.coordinator), activity.getString(R.string.deviceadmin_managed_title)));
    }

    @Test
    public void groupsTooltipsShowOnceOnTheTabAndThenOnAGroupBadge() {
        install(app, STORE, "Play Store"); // a recommended app: first in the list, in the System apps group
        AppGroupManager.loadDefaultGroups(app);
        ActivityMain activity = start();
        // The first tooltip waits for window focus with the list loaded.
        controller.windowFocusChanged(true); // with the list loaded, the first tooltip follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View main = activity.findViewById(R.id.main_content);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ftu).getVisibility());
        assertTrue(withText(main, activity.getString(R.string.tooltip_groups_tab_desc)).isShown());
        main.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(withText(main, activity.getString(R.string.tooltip_groups_icon_desc)).isShown());
        // The groups flag is still false while the second tooltip is open; only closing the last
        // one sets it.
        assertFalse(AppPrefs.isGroupsFtu(app));
        ViewGroup tooltips = (ViewGroup) main;
        // The newest tooltip is the last child of main_content, so its close button is found
        // there.
        tooltips.getChildAt(tooltips.getChildCount() - 1).findViewById(R.id.btn_close).performClick();
        assertTrue(AppPrefs.isGroupsFtu(app));
        assertEquals(View.GONE, activity.findViewById(R.id.ftu).getVisibility());
    }

    @Test
    public void pokemonSwitchShowsWithPokemonGoAndLocksEveryOtherApp() {
        // Without POKEMON_GO_PACKAGE installed, the switch row is hidden; the activity is rebuilt
        // after installing it so the check runs again.
        assertEquals(View.GONE, start().findViewById(R.id.pokemodeLayout).getVisibility());
        controller.pause().stop().destroy();
        install(app, PokemonMode.POKEMON_GO_PACKAGE, "Pokemon GO");
        ActivityMain activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pokemodeLayout).getVisibility());

        activity.findViewById(R.id.pokemode_switch).performClick();
        idle();
        assertTrue(PokemonMode.isPokeModeOn(app));
        // With the mode on, every other app shows as locked and the POKEMON_GO_PACKAGE app shows
        // as unlocked.
        assertEquals(R.drawable.lock_active, lockIcon(row(activity, 0, "Notes")));
        assertEquals(R.drawable.lock, lockIcon(row(activity, 0, "Pokemon GO")));

        tapLock(row(activity, 0, "Notes")); // rules cannot be changed meanwhile
        assertEquals(activity.getString(R.string.poke_mode_warning), ShadowToast.getTextOfLatestToast());
        // The tap only shows the warning toast and creates no rule.
        assertNull(LockedAppManager.getLockedApps().get(NOTES));
    }

    @Test
    public void pokemonModeFromItsOfferCoversTheAppsInstalledBeforeSetupAndShowsOnTheSwitch() {
        install(app, PokemonMode.POKEMON_GO_PACKAGE, "Pokemon GO");
        TestHost.finishSetup(); // Chat and Notes were there before and are never configured
        ActivityMain activity = start();
        // The main screen is paused while the offer screen is in use, as when the offer is shown
        // on top.
        controller.pause();
        PokemonActivity offer = Robolectric.buildActivity(PokemonActivity.class).setup().get();
        TestHost.dialogView(offer, R.id.btn_positive).performClick();
        // The switch state is read again on resume, which shows the mode the offer turned on.
        controller.resume();
        assertTrue(((CompoundButton) activity.findViewById(R.id.pokemode_switch)).isChecked());
        assertNotNull(NewAppTest.lockerSees(NOTES));
        // Apps installed before setup are covered by the mode even though they were never
        // configured, while POKEMON_GO_PACKAGE stays unlocked.
        assertNull(NewAppTest.lockerSees(PokemonMode.POKEMON_GO_PACKAGE));

        activity.findViewById(R.id.pokemode_switch).performClick();
        // Turning the switch off removes that coverage at once.
        assertNull(NewAppTest.lockerSees(NOTES));
    }

    @Test
    public void managedBuildShowsOnlyTheAppsAndFadesTheToolbarLogoIn() {
        ManagedState.setManagedState(app, true);
        try {
            ActivityMain activity = start();
            // In the managed state the tab strip is gone, so only the apps list shows.
            assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
            AppBarLayout appBar = activity.findViewById(R.id.appbar);
            View logo = activity.findViewById(R.id.iv_toolbar_logo);
            // Offsets are negative as the app bar collapses; the asserts fit alpha = -offset /
            // total scroll range, e.g. with a range of 200, -100 gives 0.5 and -200 gives 1.
            activity.onOffsetChanged(appBar, -appBar.getTotalScrollRange() / 2);
            assertEquals(0.5f, logo.getAlpha(), 0.01f); // half collapsed: half opaque
            activity.onOffsetChanged(appBar, -appBar.getTotalScrollRange());
            assertEquals(1f, logo.getAlpha(), 0f);
        } finally {
            ManagedState.setManagedState(app, false); // the flag is cached for the process
        }
    }
}
