/*
 * Runs a thread that polls the foreground app every 500 ms while the screen is interactive,
 * showing a lock screen when a locked app or activity comes forward and locking the app just left.
 * The static flags started and unlockSelfOnStart are shared by launch, stopLocker and the running
 * instance. A screen receiver starts the poller on screen on and stops it on screen off,
 * optionally locking all apps. Removing the task sets a repeating restart alarm that is cancelled
 * once onStartCommand finds the service running, or in onDestroy. An EventBus flag shows or hides
 * the foreground notification.
 */
package com.brarilia.applockplus.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.ALLockScreenActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity;
import com.brarilia.applockplus.activities.ALSettingsActivity;
import com.brarilia.applockplus.activities.ActivityMain;
import com.brarilia.applockplus.activities.ManagedLockScreen;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.state.BooleanFlagHolder;
import com.brarilia.applockplus.utils.PokemonMode;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.preferences.ForegroundAppDetector;

import de.greenrobot.event.EventBus;

public class ALAppLockerService extends Service {

    private static final String TAG = ALAppLockerService.class.getSimpleName();

    /**
     * Process-wide flag. It is set in onStartCommand and cleared only in stopLocker; while it is
     * true, launch starts nothing.
     */
    private static boolean started = false;
    /**
     * Carried from launch into the next onCreate, where it is consumed at most once.
     */
    private static boolean unlockSelfOnStart = false;

    private PowerManager powerManager;
    private BroadcastReceiver screenReceiver;
    private Runnable monitorTask;
    private Thread monitorThread;
    /**
     * The foreground app seen by the previous poll. Each poll compares against it and then
     * overwrites it; startMonitor resets it to an empty AppInfo for each new thread.
     */
    private ForegroundAppDetector.AppInfo previousInfo;
    /**
     * Set when a lock screen is shown and cleared once a poll finds the foreground app needs no
     * lock. While it is set, every poll re-checks even when the foreground app has not changed.
     */
    private boolean lockPending = false;

    /**
     * Starts the service only when locking is enabled and the service is not already marked
     * started. The unlock choice is stored statically because onCreate, not onStartCommand, reads
     * it.
     */
    public synchronized static void launch(Context c, boolean unlockSelf) {
        if (!started && LockedAppManager.isLockEnabled(c)) {
            unlockSelfOnStart = unlockSelf;
            c.startService(new Intent(c, ALAppLockerService.class));
        }
    }

    public static void stopLocker(Context c) {
        started = false;
        c.stopService(new Intent(c, ALAppLockerService.class));
    }

    public ALAppLockerService() {
        monitorTask = new Runnable() {
            @Override
            public void run() {
                ManagedState.initManaged();
                ForegroundAppDetector appDetector = new ForegroundAppDetector(ALAppLockerService.this);

                // The loop ends on interrupt: either this flag check sees it, or the sleep throws
                // InterruptedException and the catch breaks out.
                while (!monitorThread.isInterrupted()) {
                    try {
                        checkForegroundApp(appDetector);
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
    }

    /**
     * One poll of the monitor thread.
     */
    void checkForegroundApp(ForegroundAppDetector appDetector) {
        ForegroundAppDetector.AppInfo currentInfo = appDetector.getForegroundApp();
        boolean packageChanged = hasPackageChanged(previousInfo, currentInfo);
        // Example: switching from the launcher to a locked app changes the package, so the new app
        // is checked and the launcher is passed to lockApp. A switch between activities of one app
        // only rechecks that app. lockPending forces a check even when nothing changed.
        if (lockPending || packageChanged || hasClassChanged(previousInfo, currentInfo)) {
            handlePackageChange(previousInfo, currentInfo, packageChanged);
        }
        previousInfo = currentInfo;
    }

    @Override
    public void onCreate() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // One-time self-unlock per launch(true); skipped in managed mode.
        if (!ManagedState.isManagedState() && ALAppLockerService.unlockSelfOnStart) {
            // Cleared before unlocking, so the self-unlock applies once per launch(c, true).
            ALAppLockerService.unlockSelfOnStart = false;
            LockedAppManager.unlockSelf(this);
        }

        screenReceiver = new ScreenStateReceiver();
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unregistered in onDestroy; it drives startMonitor and stopMonitor from then on.
        registerReceiver(screenReceiver, screenIntentFilter);

        // Show foreground notification
        if (!AppPrefs.isIconHidden(this)
                && AppPrefs.isForegroundNotificationOn(this)) {
            showForegroundNotification();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (started) {
            //already running: cancel the restart alarm
            ((AlarmManager) getSystemService(ALARM_SERVICE))
                    .cancel(createAlarmIntent());
        } else {
            started = true;
            // startMonitor does nothing while the screen is off; the later SCREEN_ON broadcast
            // starts the poller instead.
            startMonitor();
        }

        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    private void showForegroundNotification() {
        // Both PendingIntents use request code 375 but target different activities, so they remain
        // separate PendingIntents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 375, new Intent(this, ActivityMain.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent hideNotificationIntent = new Intent(this, ALSettingsActivity.class);
        hideNotificationIntent.putExtra(getString(R.string.hide_notification_extra), true);
        PendingIntent hideNotificationPendingIntent = PendingIntent.getActivity(this, 375, hideNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this)
                .setTicker(getText(R.string.app_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.notification_applock_active))
                .setContentText(getString(R.string.notification_applock_active_desc))
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.foreground_notification_close), hideNotificationPendingIntent)
                .setAutoCancel(true)
                .build();

        // Notification id 375. onEvent with a false flag removes it again through
        // stopForeground(true).
        startForeground(375, n);
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(screenReceiver);
        // stopMonitor(true) locks every app before interrupting the poller, but only when a thread
        // was ever created.
        stopMonitor(true);
        // A stopped locker is not brought back by the restart alarm that onTaskRemoved set.
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(createAlarmIntent());

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                0, 60 * 1000, createAlarmIntent());
    }

    private PendingIntent createAlarmIntent() {
        Intent restart = new Intent(getApplicationContext(), ALAppLockerService.class);
        restart.setPackage(getPackageName());
        // Each call builds the same intent and request code, so cancel matches the PendingIntent
        // the alarm holds.
        return PendingIntent.getService(this, 374, restart,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void handlePackageChange(ForegroundAppDetector.AppInfo previousApp, ForegroundAppDetector.AppInfo foregroundApp, boolean packageChanged) {
        // The new foreground app is evaluated first; the package just left is then passed to
        // LockedAppManager.lockApp only when the package, not just the class, changed.
        checkPackage(foregroundApp);
        if (packageChanged) {
            String previousPackageName = previousApp.getPackageName();

            LockedAppManager.lockApp(previousPackageName);
        }
    }

    private boolean hasPackageChanged(ForegroundAppDetector.AppInfo previousInfo, ForegroundAppDetector.AppInfo currentInfo) {
        return !currentInfo.getPackageName().equals(previousInfo.getPackageName());
    }

    private boolean hasClassChanged(ForegroundAppDetector.AppInfo previousInfo, ForegroundAppDetector.AppInfo currentInfo) {
        return !currentInfo.getClassName().equals(previousInfo.getClassName());
    }

    private void startMonitor() {

        // A live thread is reused, so repeated screen-on broadcasts never run two pollers. A new
        // thread's first poll compares against an empty AppInfo.
        if ((monitorThread == null || !monitorThread.isAlive())
                && isScreenInteractive()) {
            previousInfo = new ForegroundAppDetector.AppInfo();
            monitorThread = new Thread(monitorTask);
            monitorThread.start();
        }
    }

    private void stopMonitor(boolean lockApps) {
        if (monitorThread != null) {
            if (lockApps) {
                // Locking runs on the calling thread before the interrupt, so it does not wait for
                // the poller to stop.
                LockedAppManager.lockAllApps();
            }
            // The interrupt only signals the loop. monitorThread keeps its reference, and
            // startMonitor's isAlive check decides whether a new thread is needed.
            monitorThread.interrupt();
        }
    }

    private void checkPackage(ForegroundAppDetector.AppInfo appInfo) {
        int lockType;
        String packageName = appInfo.getPackageName();
        lockType = getLockType(appInfo);

        // 0 means no lock. Any other value is passed on as the lock screen's start mode.
        if (lockType != 0) {
            lockApp(packageName, lockType);
        } else {
            LockedAppManager.unlockApp(packageName);
            // Clearing lockPending here stops the forced re-checks once the user reaches an app
            // that needs no lock.
            lockPending = false;
        }
    }

    private int getLockType(ForegroundAppDetector.AppInfo appInfo) {
        int lockType = 0;
        boolean appNotUnlocked;
        boolean classNotWhiteListed;
        boolean classLocked;
        String packageName = appInfo.getPackageName();

        PackageLockRule packageLockRule = LockedAppManager.getLockedApps().get(packageName);

        // Pokemon mode treats every app with a rule as lockable, even one with mode 0, except
        // Pokemon Go itself.
        boolean pokeModeOn = PokemonMode.isPokeModeOn(this) && (!packageName.equals(PokemonMode.POKEMON_GO_PACKAGE));
        // Apps with no rule always get 0.
        if (packageLockRule != null && (packageLockRule.getMode() != 0 || pokeModeOn)) {

            String className = appInfo.getClassName();
            lockType = packageLockRule.checkLockState(getApplicationContext());

            appNotUnlocked = !packageLockRule.isUnlocked();
            classNotWhiteListed = !packageLockRule.isExcluded(className);
            classLocked = packageLockRule.isAllowed(className);

            // lock only when the class is locked, not whitelisted and the app isn't unlocked yet
            if (lockType != 0 && !(classLocked && classNotWhiteListed && appNotUnlocked)) {
                lockType = 0;
            }
        }
        return lockType;
    }

    @SuppressLint("NewApi")
    private boolean isScreenInteractive() {
        boolean isInteractive = true;

        // PowerManager.isInteractive exists only from API 20, so older devices use isScreenOn.
        // SuppressLint silences the lint warning on the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isScreenOn();
        } else {
            isInteractive = powerManager.isInteractive();
        }

        return isInteractive;
    }

    private void lockApp(String packageName, int lockType) {
        // Set first, so later polls keep checking even while the foreground app stays the same.
        lockPending = true;
        LockedAppManager.setCurrentlyBlockedPackage(this, packageName);

        // While suspended, the PIN recovery screen is shown in place of the lock screen.
        if (LockedAppManager.isSuspended()) {
            launchActivity(ALRecoverPinViaEmailActivity.class);
        } else {
            showLockScreen(packageName, lockType);
        }
    }

    private void launchActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showLockScreen(String packageName, int lockType) {
        Intent intent;

        if (!ManagedState.isManagedState()) {
            intent = new Intent(this, ALLockScreenActivity.class);

            TrackingEvents.reportLockScreenShow(false, packageName);
        } else {
            intent = new Intent(this, ManagedLockScreen.class);
            // Only the managed lock screen receives the package name; both screens receive the
            // lock type.
            intent.putExtra("app_package", packageName);
        }

        intent.putExtra(getApplicationContext().getString(R.string.start_mode_extra), lockType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCREEN_ON and SCREEN_OFF are registered, so the else branch is screen off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                startMonitor();
            } else {
                boolean lockOnScreenOff = LockedAppManager.getLockAppsOnScreenOff(context);
                stopMonitor(lockOnScreenOff);
            }
        }
    }

    /**
     * greenrobot EventBus delivers BooleanFlagHolder posts to this method because of its name and
     * parameter type. The subscription exists from onCreate until onDestroy.
     */
    public void onEvent(BooleanFlagHolder event) {
        if (event.enabled) {
            // Show foreground notification
            showForegroundNotification();
        } else {
            stopForeground(true);
        }
    }
}
