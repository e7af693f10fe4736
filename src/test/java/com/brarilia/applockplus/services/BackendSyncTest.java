/*
 * Runs the app's registration and sync services against a LocalBackend that TestHost starts before
 * each test and that is stopped after it. Services are built with Robolectric and their handlers
 * are called on the test thread. Network answers arrive on other threads and are delivered on the
 * main looper, so waitFor keeps idling that looper until a condition holds. started finds the
 * start request the code issued for one service class, and registered sets up the device record a
 * sign-in leaves, both on the backend and in CommonSettings.
 */
package com.brarilia.applockplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.gcm.GcmRegistrar;
import com.brarilia.common.gcm.GcmRegistrationService;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.id.UpdateUIDService;
import com.brarilia.common.preferences.Digests;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import localbackend.LocalBackend;

/** Device registration, push registration and the app list sync against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {
    static final String CHAT = "com.example.chat";
    static final String MAIL = "com.example.mail";
    final Application app = RuntimeEnvironment.getApplication();
    LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Managed mode is switched off after every test, so the next test starts unmanaged
        // whatever this one turned on.
        ManagedState.setManagedState(app, false);
    }

    /** Volley answers on its own threads and delivers on the main looper; worker threads run meanwhile. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 rounds, each advancing the main looper 50 ms and sleeping 25 ms for worker
        // threads: about 10 s of real time and 20 s of looper time pass before the final assertion
        // fails the test.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** The next service started of this class, skipping others (waits for worker threads). */
    static Intent started(Application app, Class<? extends Service> cls) throws Exception {
        // A one-slot array, so the lambda can write the match it finds.
        Intent[] found = {null};
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app).getNextStartedService()) != null) {
                // Start requests for other classes are taken off the queue and dropped; the loop
                // stops at the first match and leaves later requests queued.
                found[0] = next.getComponent().getClassName().equals(cls.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** This device as the backend knows it after a sign-in, its server id stored as the sign-in stores it. */
    static LocalBackend.Device registered(LocalBackend backend, Application app, String email) {
        LocalBackend.Device device = backend.addDevice(DeviceIdentity.getDeviceId(app), email);
        CommonSettings.setRegisteredServerDeviceId(device.id);
        return device;
    }

    @Test
    public void legacyIdIsReplacedOnTheBackendAndTheServerDeviceIdKept() throws Exception {
        LocalBackend.Device device = backend.addDevice("legacy-uid", null);
        CommonSettings.setRegisteredServerDeviceId(device.id);
        // With the local ids cleared and only the device_id pref set, getDeviceId still answers
        // with the legacy value.
        DeviceIdentity.clearIds(app);
        SharedPrefs.putString(app, "device_id", "legacy-uid");
        assertEquals("legacy-uid", DeviceIdentity.getDeviceId(app)); // schedules the update

        // the alarm GcmNetworkManager set starts UpdateUIDService, as the host would
        Intent task = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateUIDService.class.getName(), task.getComponent().getClassName());
        UpdateUIDService service = Robolectric.buildService(UpdateUIDService.class, task).create().startCommand(0, 1).get();

        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(!SharedPrefs.hasPref(app, "device_id"));
        // The backend record is compared with the digest, not the raw id, while the app goes on
        // reporting the raw hardware id.
        String hardwareId = SharedPrefs.getString(app, "pref_hardware_id");
        assertEquals(Digests.sha1Hash(hardwareId), device.hardwareId); // the access token was accepted
        assertEquals(device.id, CommonSettings.getRegisteredServerDeviceId());
        assertEquals(hardwareId, DeviceIdentity.getDeviceId(app));
    }

    @Test
    public void refreshedTokenIsSentToTheBackend() throws Exception {
        LocalBackend.Device device = registered(backend, app, null);
        // Starting the instance ID listener stands for a token refresh; it must request
        // GcmRegistrationIntentService, whose handler is then called directly.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent registration = started(app, GcmRegistrationIntentService.class);
        Robolectric.buildService(GcmRegistrationIntentService.class, registration).create().get().onHandleIntent(registration);

        // Waits for the registered flag, which is set by the backend answer that arrives through
        // the main looper waitFor idles.
        waitFor(() -> SharedPrefs.getBoolean(app, "is_gcm_registered"));
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender), "GCM", null);
        // The token the instance ID returns for the configured sender must be the one sent to the
        // backend and the one saved in CommonSettings.
        assertEquals(token, device.regKey);
        assertEquals(token, CommonSettings.getGcmId());
    }

    @Test
    public void registrarTellsItsListenerOnceTheTokenIsSaved() throws Exception {
        // Either callback fills the slot, so a failure also ends the wait and then shows up as a
        // mismatch carrying its error text.
        String[] told = {null};
        GcmRegistrar.RegistrationListener listener = new GcmRegistrar.RegistrationListener() {
            @Override
            public void onRegistered() {
                told[0] = GcmRegistrar.getInstance().getRegistrationId();
            }

            @Override
            public void onRegistrationFailed(String error) {
                told[0] = "failed: " + error;
            }
        };
        GcmRegistrar.getInstance().register(app, listener);
        // register asks for GcmRegistrationService; the test finds that request and runs the
        // service.
        Robolectric.buildService(GcmRegistrationService.class, started(app, GcmRegistrationService.class)).create().startCommand(0, 1);
        waitFor(() -> told[0] != null);
        assertEquals(CommonSettings.getGcmId(), told[0]);

        // registered with this version: the next caller is told at once, with the same token
        String token = told[0];
        told[0] = null;
        // register calls the listener before it returns, with no service run in between.
        GcmRegistrar.getInstance().register(app, listener);
        assertEquals(token, told[0]);

        // after an app update the token is dropped and fetched anew
        AppPrefs.setGcmRegistered(app, true);
        // Marked registered but for the previous version, so register treats the stored token as
        // outdated and fetches a new one.
        AppPrefs.setGcmUpdateLastVersion(app, AppPrefs.getGcmUpdateLastVersion(app) - 1);
        GcmRegistrar.getInstance().register(app, null);
        Robolectric.buildService(GcmRegistrationService.class, started(app, GcmRegistrationService.class)).create().startCommand(0, 1);
        waitFor(() -> !CommonSettings.getGcmId().isEmpty() && !token.equals(GcmRegistrar.getInstance().getRegistrationId()));
    }

    @Test
    public void syncUploadsTheLockStatesAndTheAnswerReplacesTheRules() throws Exception {
        LocalBackend.Device device = registered(backend, app, null);
        TestHost.install(app, CHAT, null);
        TestHost.install(app, MAIL, null);
        // Before the upload only CHAT is locked; MAIL is installed but has no rule.
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        ManagedState.setManagedState(app, true);
        SyncAppListService.start(app);
        Intent sync = started(app, SyncAppListService.class);
        Robolectric.buildService(SyncAppListService.class, sync).create().get().onHandleIntent(sync);
        // MAIL is locked only after the handler has run; the backend's answer then replaces the
        // local rules, which removes this MAIL rule again.
        LockedAppManager.saveAppInfo(new PackageLockRule(MAIL, 1)); // locked after the upload

        waitFor(() -> device.apps != null && LockedAppManager.getLockedAppInfo(MAIL) == null);
        // -1 marks an app missing from the upload; each entry's status is kept for the id it
        // matches.
        int chat = -1, mail = -1;
        for (JsonElement entry : device.apps) {
            String id = entry.getAsJsonObject().get("id").getAsString();
            int status = entry.getAsJsonObject().get("status").getAsInt();
            chat = id.equals(CHAT) ? status : chat;
            mail = id.equals(MAIL) ? status : mail;
        }
        assertEquals(1, chat);
        // MAIL went up unlocked, with status 0, because its rule was added only after the upload.
        assertEquals(0, mail);
        waitFor(() -> LockedAppManager.getLockedAppInfo(CHAT) != null);
        assertEquals(1, LockedAppManager.getLockedAppInfo(CHAT).getMode());
        // Read with a default of true, so the finished sync must have written the flag as false.
        assertEquals(false, SharedPrefs.getBooleanWithDefault(app, "sync_pending", true));
    }

    @Test
    public void failedUploadIsLeftPendingForTheNextConnection() throws Exception {
        ManagedState.setManagedState(app, true);
        // The backend is stopped before the sync, so the upload fails and the pending flag must be
        // set for the next connection.
        backend.stop();
        SyncAppListService.start(app);
        Intent sync = started(app, SyncAppListService.class);
        Robolectric.buildService(SyncAppListService.class, sync).create().get().onHandleIntent(sync);
        waitFor(() -> SharedPrefs.getBooleanWithDefault(app, "sync_pending", false));
    }
}
