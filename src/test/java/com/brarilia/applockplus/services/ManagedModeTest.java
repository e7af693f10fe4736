/*
 * Feeds push commands to GcmMessageListenerService as Bundles with command, commandId and params,
 * either by starting the service with them as extras or by calling onMessageReceived directly.
 * Handlers respond by starting services, and runManageService finds the UpdateManageStatusService
 * request and runs its handler on the test thread. The tests then check managed state, stored
 * settings, rules, open screens, notifications and the LocalBackend request log. restart stands
 * for a new process by clearing cached static state and calling initServices again.
 */
package com.brarilia.applockplus.services;

import static com.brarilia.applockplus.services.BackendSyncTest.CHAT;
import static com.brarilia.applockplus.services.BackendSyncTest.registered;
import static com.brarilia.applockplus.services.BackendSyncTest.started;
import static com.brarilia.applockplus.services.BackendSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.TestHost;
import com.brarilia.applockplus.activities.ManagedLockScreen;
import com.brarilia.applockplus.activities.PokemonActivity;
import com.brarilia.applockplus.activities.SplashActivity;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.preferences.ForegroundAppDetector;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.EncryptedSettingsStore;
import com.brarilia.common.storage.EncryptionProvider;
import com.brarilia.common.storage.CommonSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import localbackend.LocalBackend;

/** Push commands as the backend sends them, and the managed mode they switch on and off. */
@RunWith(RobolectricTestRunner.class)
public class ManagedModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Managed mode is cleared after every test so that no test inherits it.
        ManagedState.setManagedState(app, false);
    }

    private static Bundle message(String command, String params) {
        Bundle data = new Bundle();
        data.putString("command", command);
        // Every message carries the same commandId, and no check here reads it.
        data.putString("commandId", "c1");
        data.putString("params", params);
        return data;
    }

    /** Delivered as the push service delivers a message: the listener service started with it. */
    private void push(String command, String params) {
        Intent intent = new Intent(app, GcmMessageListenerService.class).putExtras(message(command, params));
        // startCommand hands the extras to the service as push delivery would.
        Robolectric.buildService(GcmMessageListenerService.class, intent).create().startCommand(0, 1);
    }

    private void runManageService() throws Exception {
        Intent intent = started(app, UpdateManageStatusService.class);
        // The handler is called directly, so its work runs on the test thread before the next
        // assertion.
        Robolectric.buildService(UpdateManageStatusService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void commandsReachTheirHandlers() throws Exception {
        ManagedState.setManagedState(app, true);
        push("appLockSync", null);
        // appLockSync must request SyncAppListService, and started fails the test if it never
        // does.
        started(app, SyncAppListService.class);
        push("send", "{\"payload\":{\"data\":{\"id\":\"7\"}}}");
        // The id 7 in the send payload turns into a license request for that id.
        waitFor(() -> backend.requestLog.contains("GET /v2/licenses/7/"));
        push("logout", null);
        assertEquals("unmanage", started(app, UpdateManageStatusService.class).getStringExtra("purpose"));
    }

    @Test
    public void requestedCommandRunsWithoutParams() {
        // requestCommand names send inside its params but passes no payload, so no license request
        // is made.
        Robolectric.buildService(GcmMessageListenerService.class).create().get()
                .onMessageReceived(null, message("requestCommand", "{\"command\":\"send\"}"));
        assertFalse(backend.requestLog.toString().contains("licenses"));
    }

    @Test
    public void unknownOrIncompleteCommandIsIgnored() {
        // Cleared first, so any start request found below comes from these three messages.
        shadowOf(app).clearStartedServices();
        GcmMessageListenerService listener = Robolectric.buildService(GcmMessageListenerService.class).create().get();
        listener.onMessageReceived(null, message("reboot", null));
        listener.onMessageReceived(null, message(null, "{\"command\":\"send\"}"));
        // An unknown command, a missing command and a requestCommand without params each do
        // nothing: no service start and no backend request.
        listener.onMessageReceived(null, message("requestCommand", null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(backend.requestLog.isEmpty());
    }

    @Test
    public void manageCommandManagesTheDeviceAndLockedAppsGetTheManagedLockScreen() throws Exception {
        CommonSettings.setRegisteredServerDeviceId("5");
        // The server device id and the saved profile stand for a signed-in account, and managing
        // must keep both.
        new UserAvatar().setEmail("ann@mail.example").save(); // the signed-in account's profile
        push("manage", null);
        runManageService();
        assertTrue(ManagedState.isManagedState());
        // Managing also leaves at least one app group in place.
        assertFalse(AppGroupManager.getGroups().isEmpty());
        assertEquals("5", CommonSettings.getRegisteredServerDeviceId());
        assertEquals("ann@mail.example", UserAvatar.loadStored().getEmail());

        // setup done again (GrantPrivilegesActivity's managed flow), a locked app comes to the front
        AppPrefs.setSetupComplete(app);
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        ALAppLockerService locker = Robolectric.buildService(ALAppLockerService.class).create().get();
        // As in ALAppLockerServiceTest, previousInfo is set so one manual poll can run without the
        // monitor thread.
        ReflectionHelpers.setField(locker, "previousInfo", new ForegroundAppDetector.AppInfo());
        ActivityManager.RunningAppProcessInfo chat = new ActivityManager.RunningAppProcessInfo();
        chat.processName = CHAT;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(chat));
        locker.checkForegroundApp(new ForegroundAppDetector(locker));
        Intent lock = shadowOf(locker).getNextStartedActivity();
        // In managed mode the locker opens ManagedLockScreen and passes the locked package as
        // app_package.
        assertEquals(ManagedLockScreen.class.getName(), lock.getComponent().getClassName());
        assertEquals(CHAT, lock.getStringExtra("app_package"));
    }

    /** A new process: what the app held in memory is gone, and ApplockApp starts its services again. */
    private static void restart() {
        // Clearing the cached seed and the managed flag means both must come from storage again,
        // as in a fresh process.
        ReflectionHelpers.setStaticField(EncryptionProvider.class, "secureRandomSeed", null);
        ReflectionHelpers.setStaticField(ManagedState.class, "managed", null);
        ApplockApp.getInstance().initServices();
    }

    @Test
    public void managedSetupSurvivesARestart() throws Exception {
        // the app was installed by an earlier process, with a seed that this one did not draw
        ContentValues earlierSeed = new ContentValues();
        earlierSeed.put("settingValue", "0123456789abcdef0123456789abcdef");
        // Overwrites the stored settingRegisteredPath row with a value this process did not draw,
        // then restarts so nothing this process drew stays in memory.
        EncryptedSettingsStore.getInstance().getWritableDatabase()
                .update("settings", earlierSeed, "settingName = ?", new String[]{"settingRegisteredPath"});
        restart();
        CommonSettings.setRegisteredServerDeviceId("5");
        new UserAvatar().setEmail("ann@mail.example").save();
        push("manage", null);
        runManageService();
        LockCredentials.setPin("2580"); // the setup that follows

        restart();
        assertTrue(ManagedState.isManagedState());
        assertEquals("5", CommonSettings.getRegisteredServerDeviceId());
        assertEquals("ann@mail.example", UserAvatar.loadStored().getEmail());
        // After the second restart every value written in between, the PIN included, still reads
        // back.
        assertTrue(LockCredentials.checkPin("2580")); // what the managed lock screen asks
    }

    @Test
    public void unmanageLogsOutResetsNotifiesAndClosesTheScreens() throws Exception {
        LocalBackend.Device device = registered(backend, app, "ann@mail.example");
        ManagedState.setManagedState(app, true);
        // pref_remanaged is set beforehand and must survive the reset that unmanaging performs.
        SharedPrefs.putBoolean(app, "pref_remanaged", true);
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        // An open PokemonActivity stands for the app's screens that unmanaging must close.
        ActivityController<PokemonActivity> screen = Robolectric.buildActivity(PokemonActivity.class).setup();
        // Cleared, so wasKilled reflects only a kill during this unmanage.
        ShadowProcess.clearKilledProcesses();

        UpdateManageStatusService.startUnmanage(app);
        runManageService();
        // Unmanaging ends by killing the app's own process; the assertions after it read what was
        // done before the kill.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertNull(device.email); // logged out on the backend
        assertTrue(screen.get().isFinishing());
        assertFalse(ManagedState.isManagedState());
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
        assertTrue(SharedPrefs.getBoolean(app, "pref_remanaged"));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(58451);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void logoutWhileOfflineIsLeftPending() throws Exception {
        ManagedState.setManagedState(app, true);
        // With no active network, the logout is marked pending and the device stays managed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UpdateManageStatusService.startUnmanage(app);
        runManageService();
        assertTrue(AppPrefs.isLogoutPending(app));
        assertTrue(ManagedState.isManagedState());
    }

    @Test
    public void wipeCommandResetsTheDevice() throws Exception {
        ManagedState.setManagedState(app, true);
        AppPrefs.setSetupComplete(app);
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        // wipe_data also goes through UpdateManageStatusService, and it leaves the device
        // unmanaged, setup undone and the rules deleted.
        push("wipe_data", null);
        runManageService();
        assertFalse(ManagedState.isManagedState());
        assertFalse(AppPrefs.isSetupComplete(app));
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
    }
}
