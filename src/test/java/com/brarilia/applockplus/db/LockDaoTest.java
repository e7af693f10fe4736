/*
 * Saves lock rules through LockDao and AppGroupManager and reads them back from LockDao's
 * applications map. LockDao writes on its own thread, so reload polls until a saved rule appears.
 * The group test checks that members are stored as package rules and are dropped with their group.
 */
package com.brarilia.applockplus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockDaoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves run on LockDao's own thread: wait until the rule can be read back. */
    private static PackageLockRule reload(String packageName) throws InterruptedException {
        // Tries 100 times, 20 ms apart, so about two seconds pass before it gives up and returns
        // null.
        for (int i = 0; i < 100; i++) {
            PackageLockRule rule = LockDao.getInstance().getApplications().get(packageName);
            if (rule != null) return rule;
            Thread.sleep(20);
        }
        return null;
    }

    /** The label is not stored, yet a reloaded rule shows and sorts by the app's name. */
    @Test
    public void reloadedRuleCarriesTheAppName() throws Exception {
        LockDao.getInstance().saveApplication(new PackageLockRule(app.getPackageName(), 1));

        PackageLockRule rule = reload(app.getPackageName());
        // After reload, the getter named getPackageName yields the app's label from
        // R.string.app_name, not the package id.
        assertEquals(app.getString(R.string.app_name), rule.getPackageName());
        assertEquals(1, rule.getMode());
    }

    /** Groups are kept under their name: removing one by name drops its members' stored rules. */
    @Test
    public void groupRemovedByNameTakesItsMembersAlong() throws Exception {
        AppGroupManager.getGroups();
        GroupLockRule work = new GroupLockRule("Work", 1);
        work.addMember("com.example.mail");
        AppGroupManager.saveGroup(work);
        // Saving the group writes a package rule for its member, and reload finds that rule in
        // LockDao.
        assertNotNull(reload("com.example.mail"));
        assertEquals(1, AppGroupManager.getGroupMode("Work"));

        AppGroupManager.removeGroupByName("Work");

        assertNull(AppGroupManager.getGroup("Work"));
        // This is checked with no polling, so the member's rule must already be gone when
        // removeGroupByName returns.
        assertNull(LockDao.getInstance().getApplications().get("com.example.mail"));
    }
}
