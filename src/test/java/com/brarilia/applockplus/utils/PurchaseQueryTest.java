/*
 * Runs the purchase flows against a LocalBackend that TestHost starts before each test and that is
 * stopped after it. The first test gives the device account an owned bundle in the billing stub,
 * then runs QueryInventoryService from the alarm tagged for the automatic query. That service
 * schedules the purchase login, and ProcessPurchaseService run from that alarm gets a refusal and
 * schedules a retry. The second test runs ReactivateTrialService's task to its end. Both end with
 * no licence stored and isPaid false; the work runs off the test thread, so each wait polls with
 * waitFor.
 */
package com.brarilia.applockplus.utils;

import static com.brarilia.applockplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.services.ReactivateTrialService;
import com.brarilia.applockplus.utils.tracking.RemoteConfigHelper;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class PurchaseQueryTest {
    final Application app = RuntimeEnvironment.getApplication();
    private LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // The stub keeps purchases in a static map that outlives the test, so the owned bundle is
        // removed again.
        IInAppBillingService.Stub.setPurchase("applockplus_bundle", null);
    }

    /** The task GcmNetworkManager set an alarm for, under this tag. */
    Intent scheduled(String tag) {
        // Returns the first alarm whose saved intent has a "tag" extra equal to tag, or null when
        // none has one.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's operation is a PendingIntent; its saved intent carries the task's tag.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (tag.equals(intent.getStringExtra("tag"))) return intent;
        }
        return null;
    }

    @Test
    public void theAutomaticQueryHandsAStorePurchaseToTheServerWhichRefusesIt() throws Exception {
        // the device's account owns the bundle in the store (this test's own call on the store stand-in)
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        IInAppBillingService.Stub.setPurchase("applockplus_bundle", LicensingHelper.encodePurchaseExtraInfo("ann@example.com"));

        // scheduled after the remote configuration brought the catalogue, as ActivityMain's start does
        new RemoteConfigHelper().fetchRemoteConfig();
        ShadowLooper.idleMainLooper();
        // The service is started with the very intent its alarm would deliver (flags 0, start id
        // 1).
        Robolectric.buildService(QueryInventoryService.class, scheduled("iab.action.auto.request")).create().startCommand(0, 1);
        waitFor(() -> scheduled("tag_login_with_purchase") != null);
        // The preference is checked only after the next task was scheduled, by which point the
        // automatic query has run.
        assertTrue(SharedPrefs.getBoolean(app, "auto_query_key"));

        Robolectric.buildService(ProcessPurchaseService.class, scheduled("tag_login_with_purchase")).create().startCommand(0, 1);
        // the licence server refuses the purchase: a retry later, and no licence
        waitFor(() -> scheduled("tag_login_and_process_purchase") != null);
        assertTrue(CommonSettings.getLicenses().isEmpty());
        assertFalse(LicensingHelper.isPaid());
    }

    @Test
    public void theTrialCheckIsRefusedAndGrantsNothing() throws Exception {
        final ReactivateTrialService service = Robolectric.buildService(ReactivateTrialService.class).create().get();
        // onRunTask runs on its own thread; its return value, or its exception wrapped in an
        // ExecutionException, comes back through the Future.
        Future<Integer> result = Executors.newSingleThreadExecutor().submit(() -> service.onRunTask(new TaskParams("trial")));
        waitFor(result::isDone);
        // no retries are left, so the refusal ends the task
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, (int) result.get());
        assertTrue(CommonSettings.getLicenses().isEmpty());
        assertFalse(LicensingHelper.isPaid());
    }
}
