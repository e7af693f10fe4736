/*
 * Checks the app's first start under Robolectric. The application object registers itself, sets a
 * default app id, subscribes to EventBus and has an empty settings table, and the launcher screen
 * forwards to a three-page tour. A second test checks that onCreate keeps an app id that was
 * stored earlier.
 */
package com.brarilia.applockplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.brarilia.applockplus.activities.FTUActivity;
import com.brarilia.applockplus.activities.SplashActivity;
import com.brarilia.applockplus.managers.LockCredentials;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunStartsTheAppAndTheLauncherOpensTheTour() {
        ApplockApp app = (ApplockApp) RuntimeEnvironment.getApplication();
        assertSame(app, ApplockApp.getInstance());
        // This is the default app id that a fresh install gets.
        assertEquals("aplp0", com.brarilia.common.AppPrefs.getAppId(app));
        assertTrue(EventBus.getDefault().isRegistered(app));
        // the settings table that AppDatabaseCallback creates is there: no credential yet
        assertTrue(!LockCredentials.hasPin());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Uses the real launch intent, so the manifest's launcher entry is what starts.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());

        FTUActivity tour = Robolectric.buildActivity(FTUActivity.class, next).setup().get();
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void appIdStoredEarlierIsKeptAcrossRestarts() {
        ApplockApp app = (ApplockApp) RuntimeEnvironment.getApplication();
        com.brarilia.common.AppPrefs.setAppId(app, "aplp7");
        // Unregistering first lets onCreate register again without EventBus rejecting a second
        // registration.
        EventBus.getDefault().unregister(app);
        // Calling onCreate again plays the part of a restart on the same stored preferences.
        app.onCreate();
        assertEquals("aplp7", com.brarilia.common.AppPrefs.getAppId(app));
    }
}
