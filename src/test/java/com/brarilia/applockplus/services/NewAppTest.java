/*
 * Drives the app's reaction to package broadcasts from start to finish under Robolectric.
 * broadcast hands an intent straight to each registered receiver for its action. runInstallService
 * drains the service intents those receivers queued and runs each one synchronously. The prompt,
 * configure or Pokemon screen that results is then built and clicked through, and lockerSees ends
 * each scenario with one poll of ALAppLockerService. Lock rules in LockedAppManager outlive a
 * test, so tearDown clears them; setUp marks setup complete and installs CHAT before every test.
 */
package com.brarilia.applockplus.services;

import static com.brarilia.applockplus.TestHost.dialogView;
import static com.brarilia.applockplus.TestHost.install;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ConfigureAppLockActivity;
import com.brarilia.applockplus.activities.LockInstalledPackageActivity;
import com.brarilia.applockplus.activities.PokemonActivity;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.preferences.ForegroundAppDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** A package added or removed, as the host broadcasts it, through InstallPackageObserver and InstallPackageService. */
@RunWith(RobolectricTestRunner.class)
public class NewAppTest {
    private static final String CHAT = "com.example.chat";
    private static final String POKEMON_GO = "com.nianticlabs.pokemongo";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts as after first-run setup, so the install prompt and the locker run as
        // they would for a set-up user.
        AppPrefs.setSetupComplete(app);
        // CHAT is installed for every test; a second app (notes) is installed only by the tests
        // that broadcast or save a rule for it.
        install(app, CHAT, null);
    }

    /** LockDao is one instance for the whole run (one process on a device), so the rules made here go. */
    @After
    public void tearDown() {
        LockedAppManager.clearAllLockedApps();
    }

    /**
     * The host's package broadcast, delivered to each receiver the manifest declares for its action
     * (Robolectric registers them by action only, so a package: URI would match none of them).
     */
    private void broadcast(String action, String packageName, boolean replacing) {
        // EXTRA_REPLACING tells an update (true) from a fresh install (false);
        // updateIsNotAskedAbout is the only caller passing true for an install.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(action)) {
                // onReceive is called directly on the test thread, so anything a receiver posts to
                // the main looper has not run yet when this loop ends.
                receiver.broadcastReceiver.onReceive(app, intent);
            }
        }
        // Runs the main-looper work the receivers posted, such as starting InstallPackageService,
        // before the caller looks at the started services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the InstallPackageService intents queued so far; returns the screen they opened, or null. */
    private Intent runInstallService() {
        Intent intent;
        // getNextStartedService removes one intent per call, so the loop ends once every queued
        // start, including any queued while handling, has been handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            InstallPackageService service = Robolectric.buildService(InstallPackageService.class, intent).create().get();
            // onHandleIntent is called directly and synchronously, not on a worker thread, so any
            // activity it starts is already queued when the loop ends.
            service.onHandleIntent(intent);
        }
        // Only the first started activity is returned; it is null when the service opened nothing,
        // as for an update or after "do not ask again".
        return shadowOf(app).getNextStartedActivity();
    }

    /** The locker polls once with this package in front; returns the lock screen it opened, or null. */
    public static Intent lockerSees(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = packageName;
        Application app = RuntimeEnvironment.getApplication();
        // The shadowed ActivityManager now reports this package as the only running process.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // A fresh service per call, so no state from an earlier poll carries over; what persists
        // between polls lives in LockedAppManager and the preferences.
        ALAppLockerService service = Robolectric.buildService(ALAppLockerService.class).create().get();
        // what startMonitor sets before the monitor thread polls; the test polls in its place
        ReflectionHelpers.setField(service, "previousInfo", new ForegroundAppDetector.AppInfo());
        // One poll on the test thread; each assertion about the locker rests on exactly one check.
        service.checkForegroundApp(new ForegroundAppDetector(service));
        return shadowOf(service).getNextStartedActivity();
    }

    private LockInstalledPackageActivity installAndAsk(String packageName) {
        broadcast(Intent.ACTION_PACKAGE_ADDED, packageName, false);
        Intent prompt = runInstallService();
        // With no prompt opened, prompt is null and getComponent throws a NullPointerException,
        // which fails the test before the class-name check.
        assertEquals(LockInstalledPackageActivity.class.getName(), prompt.getComponent().getClassName());
        // setup() runs create, start and resume, so the prompt's dialog is showing before any
        // button is clicked.
        return Robolectric.buildActivity(LockInstalledPackageActivity.class, prompt).setup().get();
    }

    @Test
    public void newAppIsOfferedAndOkLocksIt() {
        LockInstalledPackageActivity prompt = installAndAsk(CHAT);
        // By the time the prompt opens, a rule already exists for the new app with mode 0, which
        // does not lock; the update test instead finds no rule at all.
        assertEquals(0, LockedAppManager.getLockedAppInfo(CHAT).getMode());

        dialogView(prompt, R.id.btn_positive).performClick();
        Intent configure = shadowOf(prompt).getNextStartedActivity();
        // OK passes the package to the configure screen under the key named by entity_id_extra.
        assertEquals(CHAT, configure.getStringExtra(app.getString(R.string.entity_id_extra)));
        ActivityController<ConfigureAppLockActivity> controller =
                Robolectric.buildActivity(ConfigureAppLockActivity.class, configure).setup();
        // Flips the switch inside the pass_lock row; the mode is asserted only after pause(), the
        // point at which the test expects the change to be stored.
        controller.get().findViewById(R.id.pass_lock).findViewById(R.id.switch_btn).performClick();
        controller.pause();

        assertEquals(1, LockedAppManager.getLockedAppInfo(CHAT).getMode());
        // Mode 1 locks: one poll with CHAT in front now starts a screen.
        assertTrue(lockerSees(CHAT) != null);
    }

    @Test
    public void notNowLeavesTheAppOpen() {
        LockInstalledPackageActivity prompt = installAndAsk(CHAT);
        // "Not now" finishes the prompt and leaves the mode-0 rule in place, so the locker opens
        // nothing.
        dialogView(prompt, R.id.btn_negative).performClick();
        assertTrue(prompt.isFinishing());
        assertNull(lockerSees(CHAT));
    }

    @Test
    public void updateIsNotAskedAbout() {
        broadcast(Intent.ACTION_PACKAGE_ADDED, CHAT, true);
        assertNull(runInstallService());
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
    }

    @Test
    public void doNotAskAgainMeansNoPrompt() {
        LockInstalledPackageActivity prompt = installAndAsk(CHAT);
        // Clicking the checkbox clears the AppPrefs flag, and with it cleared a later fresh
        // install gets no prompt.
        dialogView(prompt, R.id.cb_dialog).performClick();
        assertFalse(AppPrefs.isLockAppCheckboxPre(app));

        // The notes app is installed first, as CHAT is in setUp, before its install is broadcast.
        install(app, "com.example.notes", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        assertNull(runInstallService());
    }

    /** The prompt's kind of dialog with several clickable items: each runs its own listener, once a click. */
    @Test
    public void dialogItemsRunTheirOwnListenerOnce() {
        LockInstalledPackageActivity prompt = installAndAsk(CHAT);
        int[] runs = new int[3];
        // The items get view ids 1, 2 and 3; the checkbox is then found by R.id.cb_dialog rather
        // than by 3. Expected {1, 0, 1}: OK is clicked once, Not now never, the checkbox once.
        BrariliaDialog dialog = new BrariliaDialog.Builder(prompt)
                .addTextItem(R.string.OK, R.color.dialog_desc_text, 1, v -> runs[0]++)
                .addTextItem(R.string.not_now, R.color.dialog_desc_text, 2, v -> runs[1]++)
                .addCheckboxItem(R.string.lock_app_checkbox_desc, R.color.dialog_desc_text, 3, v -> runs[2]++)
                .show(prompt.getSupportFragmentManager());
        // show() commits the dialog fragment through the main looper, so it is idled before
        // getDialog() is used.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(1).performClick();
        dialog.getDialog().findViewById(R.id.cb_dialog).performClick();
        assertArrayEquals(new int[] {1, 0, 1}, runs);
    }

    @Test
    public void removalDropsOnlyThatAppsRule() {
        // Both rules are saved directly with mode 1; the removal broadcast must drop CHAT's rule
        // alone.
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 1));
        LockedAppManager.saveAppInfo(new PackageLockRule("com.example.notes", 1));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, CHAT, false);
        assertNull(LockedAppManager.getLockedAppInfo(CHAT));
        assertEquals(1, LockedAppManager.getLockedAppInfo("com.example.notes").getMode());
    }

    @Test
    public void pokemonGoOffersPokemonModeWhichLocksEveryOtherApp() {
        install(app, POKEMON_GO, null);
        installAndAsk(POKEMON_GO);
        // The offer is read from the notification posted under id 3562.
        Notification offer = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3562);
        // The notification's content PendingIntent keeps the intent it would send; that intent
        // opens PokemonActivity.
        Intent screen = shadowOf(offer.contentIntent).getSavedIntent();
        PokemonActivity activity = Robolectric.buildActivity(PokemonActivity.class, screen).setup().get();
        dialogView(activity, R.id.btn_positive).performClick();
        assertTrue(PokemonMode.isPokeModeOn(app));
        assertTrue(AppPrefs.isPokemonAck(app));

        // With the mode on, CHAT is locked even though its own rule has mode 0, while Pokemon Go
        // itself is left open.
        LockedAppManager.saveAppInfo(new PackageLockRule(CHAT, 0));
        assertTrue(lockerSees(CHAT) != null);
        assertNull(lockerSees(POKEMON_GO));

        // Uninstalling Pokemon Go switches the mode off again.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, POKEMON_GO, false);
        assertFalse(PokemonMode.isPokeModeOn(app));
    }
}
