/*
 * Static helpers shared by the tests. startBackend and finishSetup put the app into a known state,
 * and install fakes a launchable app in Robolectric's package manager. waitFor polls a condition
 * while it pumps the main looper, and dialogView finds a view inside the first BrariliaDialog
 * fragment.
 */
package com.brarilia.applockplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brarilia.applockplus.activities.SetupActivity;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.dialogs.BrariliaDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import localbackend.LocalBackend;

/**
 * What the tests set up alike: the local backend, apps known to the host, waiting for other threads,
 * the dialog an activity shows.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Starts the local backend and points the app at it; the test stops it. */
    public static LocalBackend startBackend() throws IOException {
        LocalBackend backend = LocalBackend.start();
        BackendConfig.setEndpoints(backend.ssldUrl, backend.licenseUrl, null);
        return backend;
    }

    /** Makes a launchable app known to the host; with a null label it shows its package name. */
    public static void install(Application app, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A nonLocalizedLabel is shown as written, instead of a label taken from resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The activity name is made up as the package plus ".Main". The MAIN/LAUNCHER filter is
        // what lets queries for launchable apps find it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Volley, the store and worker threads answer on their own threads and deliver on the main looper. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs at most 400 rounds of 25 ms, about 10 seconds. Each round first runs the work
        // posted to the main thread, so callbacks get the chance to make the condition true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // Checks once more, so a timeout fails the test instead of returning quietly.
        assertTrue(done.call());
    }

    /** A view of the BrariliaDialog the activity shows. */
    public static View dialogView(FragmentActivity activity, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first BrariliaDialog found is used, and the view is looked up in its dialog
            // window, not in the activity.
            if (fragment instanceof BrariliaDialog) {
                return ((BrariliaDialog) fragment).getDialog().findViewById(id);
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /** Setup's end as the user reaches it: signed in, then the PIN and the recovery password screens answer OK. */
    public static void finishSetup() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Calls the sign-in callback directly instead of going through a sign-in flow.
        setup.onSignedIn();
        // The two rounds answer the two screens started for a result, the PIN screen and then the
        // recovery password screen, in the order setup starts them.
        for (int screen = 0; screen < 2; screen++) {
            ShadowActivity.IntentForResult next = shadowOf(setup).getNextStartedActivityForResult();
            shadowOf(setup).receiveResult(next.intent, Activity.RESULT_OK, null);
        }
        shadowOf(setup).clearNextStartedActivities(); // the privileges screen it goes on to
    }
}
