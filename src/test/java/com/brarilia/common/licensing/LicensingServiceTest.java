/*
 * Runs the daily licence check against a LocalBackend started before the test, with the remote
 * configuration fetched and the main looper idled so the catalogue is in place. The check is
 * enabled, started through syncLicensing and run once; the backend refuses it. A refused check
 * must store no licence and must leave the last-trigger time at 0.
 */
package com.brarilia.common.licensing;

import static com.brarilia.applockplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.tracking.RemoteConfigHelper;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    private LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestHost.startBackend();
        new RemoteConfigHelper().fetchRemoteConfig();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theDailyCheckIsRefusedStoresNoLicenceAndBacksOff() throws Exception {
        // enabled as a processed purchase does; started as after boot
        LicensingService.enable(app);
        // Dropping every service queued so far leaves the next started service as the one
        // syncLicensing starts.
        shadowOf(app).clearStartedServices();
        LicensingHelper.syncLicensing();
        // If syncLicensing started nothing, the intent passed here is null.
        Robolectric.buildService(LicensingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The preference's mere presence marks the check as finished, so the wait ends whatever
        // value was written.
        waitFor(() -> SharedPrefs.hasPref(app, "licensing_service_last_trigger"));
        // a failed check asks for a retry soon (the trigger is cleared) instead of the next day's
        assertEquals(0L, SharedPrefs.getLong(app, "licensing_service_last_trigger"));
        assertTrue(CommonSettings.getLicenses().isEmpty());
        assertFalse(LicensingHelper.isPaid());
    }
}
