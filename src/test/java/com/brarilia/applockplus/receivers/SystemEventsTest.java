/*
 * Sends broadcasts to the application and checks what the manifest's receivers do with them: the
 * services they start, the notifications they post or cancel, the activity they open, and the
 * preferences and EventBus events they write. Each delivery is followed by idling the main looper,
 * because receivers only run when that looper is drained.
 */
package com.brarilia.applockplus.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.activities.PokemonActivity;
import com.brarilia.applockplus.activities.SplashActivity;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.applockplus.services.SyncAppListService;
import com.brarilia.applockplus.state.ReferrerUpdatedEvent;
import com.brarilia.common.licensing.LicensingService;
import com.brarilia.common.preferences.SharedPrefs;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Broadcasts the host sends, delivered to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the ReferrerUpdatedEvent posts received while this object is registered on the
     * default EventBus, which calls onEvent methods by name.
     */
    private final List<Object> events = new ArrayList<>();

    public void onEvent(ReferrerUpdatedEvent event) {
        events.add(event);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Without idling, the broadcast stays queued on the main looper and no receiver has run
        // when the assertions read state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each start request it returns, so the loop empties the
        // queue and later calls see only new starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootStartsTheLockerAndTheLicenceSync() {
        AppPrefs.setSetupComplete(app);
        ALAppLockerService.stopLocker(app); // a new process after boot: the locker is not running
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> started = startedServices();
        assertTrue(started.contains(ALAppLockerService.class.getName()));
        assertTrue(started.contains(LicensingService.class.getName()));
    }

    @Test
    public void selfUpdateReoffersPokemonModeAndTurnsTheChangelogOn() {
        AppPrefs.setSetupComplete(app);
        PackageInfo pokemonGo = new PackageInfo();
        pokemonGo.packageName = "com.nianticlabs.pokemongo";
        shadowOf(app.getPackageManager()).installPackage(pokemonGo);

        // With the package installed, the update receiver is expected to offer PokemonActivity, so
        // the notification is checked by the class its content intent opens.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Notification offer = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3562);
        assertEquals(PokemonActivity.class.getName(),
                shadowOf(offer.contentIntent).getSavedIntent().getComponent().getClassName());
        // The default of false means only a stored true passes, so a pref that was never written
        // fails the check.
        assertTrue(SharedPrefs.getBooleanWithDefault(app, "pref_should_show", false));
    }

    @Test
    public void dismissActionCancelsItsNotification() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(3311, new NotificationCompat.Builder(app).setContentTitle("t").build());
        // send fires the dismiss PendingIntent as a broadcast, and idling then delivers it to
        // DismissNotificationReceiver.
        DismissNotificationReceiver.createDismissPendingIntent(app, 3311).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(3311));
    }

    @Test
    public void openAppActionOpensTheSplashScreen() {
        broadcast(new Intent(app, OpenAppReceiver.class));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkBackStartsThePendingSync() {
        ManagedState.setManagedState(app, true);
        // Managed mode and the pending flag are the state the connectivity receiver finds; the
        // finally turns managed mode off again so later tests do not inherit it.
        SharedPrefs.putBoolean(app, "sync_pending", true);
        try {
            broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(startedServices().contains(SyncAppListService.class.getName()));
        } finally {
            ManagedState.setManagedState(app, false);
        }
    }

    @Test
    public void referrerStoresTokenAndEmail() throws Exception {
        // Of 'abc-12' before the ampersand only 'abc' is kept as the token, and the text after the
        // ampersand becomes the stored email.
        String referrer = Base64.encodeToString("abc-12&ann@example.com".getBytes("UTF-8"), Base64.NO_WRAP);
        // The object is registered only around the broadcast and unregistered in finally, so the
        // count below covers this one delivery.
        EventBus.getDefault().register(this);
        try {
            broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("abc", AppPrefs.getReferrer(app));
        assertEquals("ann@example.com", AppPrefs.getReferrerEmail(app));
        assertEquals(1, events.size());
    }

    @Test
    public void referrerWithoutAnEmailIsRefused() throws Exception {
        // Nothing follows the ampersand, so there is no email: handleReferrer returns false and no
        // referrer email is stored.
        String referrer = Base64.encodeToString("tok7&".getBytes("UTF-8"), Base64.NO_WRAP);
        assertFalse(InstallReferrerReceiver.handleReferrer(app, referrer));
        assertNull(AppPrefs.getReferrerEmail(app));
    }
}
