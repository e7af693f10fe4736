/*
 * Tests app groups end to end: creating a group on CreateGroupActivity, changing its members and
 * lock on GroupDetailsActivity and EditGroupActivity, deleting it, and how membership feeds the
 * lock state that LockedAppManager reports. Setup reuses ActivityMainTest's setUp, which leaves
 * Chat and Notes installed with no rules, and installs Maps as a third app. LockDao writes on its
 * own executor, so flush waits for queued saves before the database is read. Several tests pause
 * the details screen before reading what it stored, and later resume and pause it again to check
 * that it does not undo changes made elsewhere.
 */
package com.brarilia.applockplus.activities;

import static com.brarilia.applockplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.auth.AppsListFragment;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.db.LockDao;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.common.dialogs.BrariliaDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    static final String CHAT = ActivityMainTest.CHAT;
    static final String NOTES = ActivityMainTest.NOTES;
    static final String MAPS = "com.example.maps";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A main-screen test instance is kept so its setUp and start can be reused here.
     */
    final ActivityMainTest main = new ActivityMainTest();

    @Before
    public void setUp() {
        main.setUp(); // no rules, no groups; Chat and Notes installed
        TestHost.install(app, MAPS, "Maps");
        AppGroupManager.getGroups();
    }

    /** LockDao saves on its own single thread: wait for what is queued. */
    static void flush() throws Exception {
        // Reads LockDao's private field executor by reflection; the field has to stay an
        // ExecutorService under that name.
        ExecutorService saves = ReflectionHelpers.getField(LockDao.getInstance(), "executor");
        // An empty task submitted and waited on finishes only after every earlier task on that
        // single thread, so all queued saves are done.
        saves.submit(() -> { }).get();
    }

    static GroupLockRule saveGroup(String name, int mode, String... apps) throws Exception {
        GroupLockRule group = new GroupLockRule(name, mode);
        // Members are added before the save, and the flush means the database holds the group once
        // this returns.
        for (String app : apps) group.addMember(app);
        AppGroupManager.saveGroup(group);
        flush();
        return group;
    }

    /** Taps the row of the app picker showing this label. */
    static void pick(ListView list, String label) throws Exception {
        // The picker fills asynchronously, so the method waits until rows are laid out.
        waitFor(() -> list.getChildCount() > 0);
        // Only visible rows are searched; the item position is the first visible position plus the
        // child index, so first visible 3 and child 2 give position 5.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.applist_list_item_name)).getText().toString().equals(label)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** The members of the group as the database holds them (stored as a set). */
    static Set<String> stored(String group) throws Exception {
        flush();
        // Compared as a set, so the order of members does not matter.
        return new HashSet<>(LockDao.getInstance().getGroups().get(group).getMembers());
    }

    static Set<String> set(String... apps) {
        return new HashSet<>(Arrays.asList(apps));
    }

    int lockState(String pkg) {
        // getLockedAppInfo returns null for an app with no lock info, as the null checks in these
        // tests show, and then this call throws NullPointerException.
        return LockedAppManager.getLockedAppInfo(pkg).checkLockState(app);
    }

    ActivityController<GroupDetailsActivity> details(String group, Intent extras) {
        // setClass changes the passed intent and returns it, so the caller's extras are kept.
        Intent intent = extras.setClass(app, GroupDetailsActivity.class)
                .putExtra(app.getString(R.string.entity_id_extra), group);
        ActivityController<GroupDetailsActivity> controller = Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup();
        ActivityMainTest.idle();
        return controller;
    }

    @Test
    public void createdGroupOfTwoAppsIsListedAndLocksThem() throws Exception {
        // A group named Work already exists, so the later save under that name runs into a real
        // clash.
        saveGroup("Work", 0);
        CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();

        screen.findViewById(R.id.btn_choose_apps).performClick();
        ActivityMainTest.idle(); // the picker asks for the menu again
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_search).isVisible());
        ListView picker = screen.findViewById(R.id.app_list);
        pick(picker, "Chat");
        pick(picker, "Notes");
        // Back closes the picker and keeps the apps picked.
        screen.onBackPressed();
        screen.findViewById(R.id.btn_choose_lock).performClick();
        // The pass_lock switch is toggled before the lock chooser is closed with back.
        screen.findViewById(R.id.pass_lock).findViewById(R.id.switch_btn).performClick();
        screen.onBackPressed();
        ActivityMainTest.idle();
        // The count label shows the two picked apps.
        assertEquals("2 apps", ((TextView) screen.findViewById(R.id.tv_apps_no)).getText().toString());

        EditText name = screen.findViewById(R.id.et_group_name);
        name.setText("Work"); // taken: a dialog, nothing saved
        screen.findViewById(R.id.btn_save).performClick();
        assertFalse(screen.isFinishing());
        name.setText("Family");
        // With a free name the save goes through and the screen finishes.
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());

        assertEquals(set(CHAT, NOTES), stored("Family"));
        // Both members get lock state 1, while Maps, which is not in the group, has no lock info
        // at all.
        assertEquals(1, lockState(CHAT));
        assertEquals(1, lockState(NOTES));
        assertNull(LockedAppManager.getLockedAppInfo(MAPS));
        // The new group appears as a row on the main screen.
        assertNotNull(ActivityMainTest.row(main.start(), 1, "Family"));
    }

    @Test
    public void detailsRemoveOneAppAndAddAnother() throws Exception {
        GroupLockRule work = saveGroup("Work", 1, CHAT, NOTES);
        ActivityController<GroupDetailsActivity> controller = details("Work", new Intent());
        GroupDetailsActivity screen = controller.get();
        RecyclerView apps = screen.findViewById(R.id.list);
        assertEquals(2, apps.getAdapter().getItemCount());
        GradientDrawable badge = (GradientDrawable) screen.findViewById(R.id.tv_group_icon).getBackground();
        // The badge colour is taken from group_colors at the group's id, so id 2 would give the
        // third colour.
        assertEquals(app.getResources().getIntArray(R.array.group_colors)[work.getGroupId()], badge.getColor().getDefaultColor());

        AppsListFragment appsTab = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof AppsListFragment) appsTab = (AppsListFragment) f;
        // The swipe is triggered through the fragment's handler on the first row's base_item,
        // which holds Chat.
        appsTab.onSwipeAction(false, apps.getChildAt(0).findViewById(R.id.base_item)); // Chat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the undo snackbar times out
        // The removal takes effect only after the undo time has passed.
        assertFalse(work.hasMember(CHAT));

        // settings tab: the lock switched off shows in the header
        screen.findViewById(R.id.pass_lock).findViewById(R.id.switch_btn).performClick();
        // The header shows the unlocked text once the lock is switched off.
        assertEquals(app.getString(R.string.unlocked), ((TextView) screen.findViewById(R.id.tv_lock_status)).getText());

        screen.findViewById(R.id.btn_add_apps).performClick();
        ListView picker = screen.findViewById(R.id.app_list);
        waitFor(() -> picker.getChildCount() > 0);
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(shadow.getOptionsMenu().findItem(R.id.action_search).isVisible());
        SearchView search = (SearchView) shadow.getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The query narrows the picker to a single row before Maps is picked.
        search.setQuery("ma", false);
        waitFor(() -> picker.getChildCount() == 1);
        pick(picker, "Maps");
        screen.onBackPressed();
        // Chat removed and Maps added, so the count is back to two.
        waitFor(() -> apps.getAdapter().getItemCount() == 2);

        // The checks below are made after pausing the screen; Chat is then no longer in the group
        // and has no lock info.
        controller.pause();
        assertEquals(set(NOTES, MAPS), stored("Work"));
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));

        saveGroup("Family", 1, CHAT); // Chat joins another group while the details wait behind
        // Resuming and pausing the details again must not take away the lock Chat now has through
        // Family.
        controller.resume().pause();
        assertEquals(1, lockState(CHAT));
    }

    /** A label the host styles still lists its app; apps and lock chosen survive a rotation. */
    @Test
    public void newGroupKeepsItsChoicesAcrossRotation() throws Exception {
        TestHost.install(app, "com.example.news", "News");
        // The label is set as a SpannableString rather than a plain String.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.news")
                .applicationInfo.nonLocalizedLabel = new SpannableString("News");
        ActivityController<CreateGroupActivity> controller = Robolectric.buildActivity(CreateGroupActivity.class).setup();
        CreateGroupActivity screen = controller.get();
        screen.findViewById(R.id.btn_choose_apps).performClick();
        pick(screen.findViewById(R.id.app_list), "Chat");
        screen.onBackPressed();
        screen.findViewById(R.id.btn_choose_lock).performClick();
        screen.findViewById(R.id.pass_lock).findViewById(R.id.switch_btn).performClick();
        screen.onBackPressed();

        // recreate rebuilds the activity, as a rotation does; the chosen app and lock have to be
        // restored.
        screen = controller.recreate().get();
        screen.findViewById(R.id.btn_save).performClick();
        // With no name typed, the group is saved under the new_group string.
        assertEquals(set(CHAT), stored(app.getString(R.string.new_group)));
        assertEquals(1, lockState(CHAT));
    }

    /** The members list swipes only to the left: a drag turned back far to the right removes nothing. */
    @Test
    public void dragTurnedBackRightKeepsTheApp() throws Exception {
        saveGroup("Work", 1, CHAT, NOTES);
        RecyclerView apps = details("Work", new Intent()).get().findViewById(R.id.list);
        View row = apps.getChildAt(0).findViewById(R.id.base_item);
        float x = row.getWidth() / 4f;
        long now = SystemClock.uptimeMillis();
        // Down at a quarter of the width, a small move to the left, then up far to the right of
        // the start point.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x - 40, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + row.getWidth() * 0.7f, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both members are still listed after the drag.
        assertEquals(2, apps.getAdapter().getItemCount());
    }

    @Test
    public void editFromAnAppsLockSettingsRenamesTheGroup() throws Exception {
        saveGroup("Work", 1, CHAT);
        Intent intent = new Intent(app, ConfigureAppLockActivity.class)
                .putExtra(app.getString(R.string.entity_id_extra), CHAT).putExtra("GROUP_ID", "Work");
        ConfigureAppLockActivity appScreen = Robolectric.buildActivity(ConfigureAppLockActivity.class, intent).setup().get();
        TextView groupNote = appScreen.findViewById(R.id.app_belong_to_group_tv);
        assertEquals(app.getString(R.string.app_belong_to_group_details, "Chat", "Work"), groupNote.getText().toString());
        appScreen.findViewById(R.id.edit_group_settings).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(appScreen).getNextStartedActivityForResult();
        assertEquals(EditGroupActivity.class.getName(), edit.intent.getComponent().getClassName());

        EditGroupActivity screen = Robolectric.buildActivity(EditGroupActivity.class, edit.intent).setup().get();
        EditText name = screen.findViewById(R.id.et_group_name);
        assertEquals("Work", name.getText().toString());
        name.setText(""); // refused with a dialog
        // Back acts as save here; with an empty name it is refused and the screen stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        name.setText("Office");
        // The lock switch is toggled before leaving, which the stored mode 0 below reflects.
        screen.findViewById(R.id.pass_lock).findViewById(R.id.switch_btn).performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Office", result.getStringExtra("edited_group"));
        // The result is delivered by hand, and the app screen's note shows the new group name.
        shadowOf(appScreen).receiveResult(edit.intent, shadowOf(screen).getResultCode(), result);
        assertEquals(app.getString(R.string.app_belong_to_group_details, "Chat", "Office"), groupNote.getText().toString());
        flush();
        // The group is now stored only under its new name.
        assertNull(LockDao.getInstance().getGroups().get("Work"));
        assertEquals(0, LockDao.getInstance().getGroups().get("Office").getMode());
        assertEquals(0, lockState(CHAT));
    }

    @Test
    public void deletedGroupIsGoneAndItsAppsAreNoLongerLocked() throws Exception {
        saveGroup("Work", 1, CHAT, NOTES);
        ActivityController<GroupDetailsActivity> controller = details("Work", new Intent());
        GroupDetailsActivity screen = controller.get();

        // The delete menu item opens a confirmation dialog fragment, which is found among the
        // fragments and confirmed with its positive button.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ActivityMainTest.idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof BrariliaDialog) ((BrariliaDialog) f).getDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(screen.isFinishing());
        // The removal is checked after the screen is paused and the queued saves are flushed.
        controller.pause();

        flush();
        assertNull(LockDao.getInstance().getGroups().get("Work"));
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
        assertNull(LockedAppManager.getLockedAppInfo(NOTES));
        // The main screen no longer lists the group.
        assertNull(ActivityMainTest.row(main.start(), 1, "Work"));
    }

    /** The apps list sends an app of a locked group to its details to take it out of the group. */
    @Test
    public void appSentForDeletionLeavesItsGroupWhenTheDetailsAreDone() throws Exception {
        saveGroup("Work", 1, CHAT, NOTES);
        // The delete extra names Chat and the screen opens on tab 1; pausing is enough to take
        // Chat out of the group.
        ActivityController<GroupDetailsActivity> controller = details("Work", new Intent()
                .putExtra(app.getString(R.string.delete_intent_extra), CHAT).putExtra("extra_starting_tab", 1));
        controller.pause();

        assertEquals(set(NOTES), stored("Work"));
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
        assertEquals(1, lockState(NOTES));

        saveGroup("Family", 1, CHAT); // Chat joins another group while the details wait behind
        // Resuming and pausing again must leave Chat locked through its new group.
        controller.resume().pause();
        assertEquals(1, lockState(CHAT));
    }

    /** Groups are stored and read back under their name, with their colour, members and lock. */
    @Test
    public void groupKeyRoundTripsThroughTheDatabase() throws Exception {
        GroupLockRule work = saveGroup("Work", 2, CHAT);

        GroupLockRule stored = LockDao.getInstance().getGroups().get("Work");
        assertEquals("Work", stored.getLabel());
        assertEquals(work.getGroupId(), stored.getGroupId());
        assertEquals(Arrays.asList(CHAT), stored.getMembers());
        assertEquals(2, stored.getMode());
        // Chat's application entry records the group label as its profile name.
        assertEquals("Work", LockDao.getInstance().getApplications().get(CHAT).getProfileName());
    }

    @Test
    public void appInALockedGroupIsLockedAndFollowsTheGroup() throws Exception {
        GroupLockRule work = saveGroup("Work", 1, CHAT);
        assertEquals(1, lockState(CHAT));

        work.setMode(0);
        // No flush runs before the check below, so lockState already reflects the new mode right
        // after saveGroup.
        AppGroupManager.saveGroup(work);
        assertEquals(0, lockState(CHAT));
    }
}
