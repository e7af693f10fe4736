/*
 * Runs a licensing check as a started service, at most about once a day unless forced. start() and
 * startForced() save the product map, SKU to product id, in prefs and start the service;
 * onStartCommand reloads that map, applies the daily gate and hands the work to a LicenseCheckTask
 * thread. That task runs an in-app billing inventory query and a backend license request in
 * parallel, waits on a latch for both, fills in missing licenses, saves them and posts bus events.
 * reschedule then sets the next run through AlarmManager, either 24 to 48 hours later or after a
 * backoff delay.
 */
package com.brarilia.common.licensing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.brarilia.common.DebugSettings;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.events.LicenseSnapshot;
import com.brarilia.common.licensing.iab.IabHelper;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.licensing.models.billing.BillingResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

public class LicensingService extends Service {
    private static final String TAG = LicensingService.class.getSimpleName();

    /**
     * Indexed by backoff level, which rises by one for each failed check. Example: starting from
     * level 0, failures give level 1 (2 min), 2 (1 hr), 3 (3 hrs) and 4 (6 hrs); the next failure
     * gives 5, which reschedule wraps to 0, a fresh 24 to 48 hour schedule.
     */
    private static final long BACKOFF_DELAYS_MS[] = {
            0, // reschedule from scratch, 24-48hrs later
            2 * 60 * 1000, // trigger after 2mins
            60 * 60 * 1000, // trigger after 1hr
            3 * 60 * 60 * 1000, // trigger after 3hrs
            6 * 60 * 60 * 1000, // trigger after 6hrs
    };

    private String acronym;
    private HashMap<String, String> products;
    /**
     * Guarded by the synchronized accessors, because the task thread clears it.
     */
    private boolean running;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // enable the licensing service. Starting the service still needs to be explicitly done
    // by calling the start() method
    public static void enable(Context context) {
        SharedPrefs.putBoolean(context, "licensing_service_enabled", true);
    }

    /**
     * Checked on every start; when false, the service stops without rescheduling.
     */
    public static boolean isEnabled(Context context) {
        return SharedPrefs.getBoolean(context, "licensing_service_enabled");
    }

    /**
     * Saving first matters: onStartCommand prefers the stored map over the intent extra, so this
     * call replaces any map that earlier runs used.
     */
    public static void start(final Context context,
                             final HashMap<String, String> products,
                             final String acronym) {
        // save the license hashmap
        SharedPrefs.putString(context,
                "licensing_service_products",
                serializeProducts(products));
        context.startService(createIntent(context, products, acronym, 0, false));
    }

    /**
     * The force flag lets this run skip canRun; the task's retry intent carries force false, so
     * later runs are gated again.
     */
    public static void startForced(final Context context,
                                   final HashMap<String, String> products,
                                   final String acronym) {
        // save the license hashmap
        SharedPrefs.putString(context,
                "licensing_service_products",
                serializeProducts(products));
        context.startService(createIntent(context, products, acronym, 0, true));
    }

    /**
     * The TypeToken lets deserializeProducts read the JSON back as HashMap<String, String>.
     */
    private static String serializeProducts(final HashMap<String, String> products) {
        String message = "toJSON " + products;
        return new Gson().toJson(products, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    private static HashMap<String, String> deserializeProducts(final String serialized) {
        String message = "toHashMap " + serialized;
        return new Gson().fromJson(serialized, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    private static Intent createIntent(Context context,
                                       HashMap<String, String> products,
                                       String acronym,
                                       int backoffLevel,
                                       boolean force) {
        Intent i = new Intent(context, LicensingService.class);
        i.putExtra("extra_products", products);
        i.putExtra("extra_acronym", acronym);
        i.putExtra("extra_backoff", backoffLevel);
        i.putExtra("extra_force_start", force);
        return i;
    }

    /**
     * The fixed request code and the same target service make every call address one
     * PendingIntent, so rescheduling supersedes the earlier alarm rather than adding a second one.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent, boolean force) {
        return PendingIntent.getService(context, 1024, intent,
                force // FLAG_NO_CREATE avoids creating a duplicate pending intent, however,
                // if no PI with similar intent can be found, it also returns null, so we can use
                // it to check whether we can schedule a PI again. When PI is created once, the
                // CANCEL_CURRENT flag guarantees that the intent gets updated to the same as
                // the newly set PI
                ? PendingIntent.FLAG_NO_CREATE
                : PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Taken before any early return; onDestroy releases it.
        acquireWakeLock();

        // load the products saved by start()
        try {
            // A missing or malformed stored value is swallowed, and products keeps its previous
            // value, which is null on a fresh instance.
            products = deserializeProducts(SharedPrefs.getString(getApplicationContext(),
                            "licensing_service_products")
            );
        } catch (NullPointerException | JsonSyntaxException e) {
        }

        // A START_STICKY restart by the system delivers a null intent, which carries nothing to
        // run with.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else if ((products == null || products.size() == 0) && intent.hasExtra("extra_products")) {
            products = (HashMap<String, String>) intent.getSerializableExtra("extra_products");

            if (products == null) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                SharedPrefs.putString(getApplicationContext(),
                        "licensing_service_products",
                        serializeProducts(products));
            }
        }

        final boolean forceStart = intent.getBooleanExtra("extra_force_start", false);
        // Example: a full check was scheduled at time T and an unforced start comes at T plus 10
        // hours; canRun is false, so reschedule(0) sets a new 24 to 48 hour alarm and resets the
        // trigger time.
        if (!canRun() && !forceStart) {
            reschedule(getApplicationContext(), 0, intent);
            stopSelf();
            return START_NOT_STICKY;
        }

        acronym = intent.getStringExtra("extra_acronym");
        startProcessing(intent.getIntExtra("extra_backoff", 0));

        return START_STICKY;
    }

    /**
     * These lock the service instance, the same monitor as startProcessing, so its check-and-set
     * cannot interleave with the task's reset.
     */
    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * A start while a task is running returns without doing any work; the running task keeps the
     * acronym and products it was given.
     */
    private synchronized void startProcessing(final int backoffLevel) {
        if (isRunning()) return;
        setRunning(true);
        // Run another thread, return from this onStartCommand call.
        Runnable task = new LicenseCheckTask(this,
                acronym,
                products,
                backoffLevel);
        Thread t = new Thread(task, "ProcessingThread[" + TAG + "]");
        t.start();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
    }

    /**
     * Without the permission, wakeLock stays null and releaseWakeLock does nothing; the timeout
     * equals the task's latch wait.
     */
    private void acquireWakeLock() {
        if (this.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // acquire the WakeLock for 2 minutes max, just to make sure it is always released.
            wakeLock.acquire(2 * 60 * 1000);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A stored 0, which is both the default and what backoff rescheduling writes, always exceeds a
     * day, so retries pass; when DebugSettings.debug is set, every call passes.
     */
    private boolean canRun() {
        long lastTrigger = SharedPrefs.getLongWithDefault(this,
                "licensing_service_last_trigger",
                0L);
        long currTime = System.currentTimeMillis();
        boolean run = (currTime - lastTrigger > DateUtils.DAY_IN_MILLIS);

        String message = String.format("canRun=%s (%d > %d)", run, currTime, lastTrigger);
        return run || DebugSettings.debug;
    }

    /**
     * Synchronized on the class, so the service and task threads do not interleave their prefs
     * writes and alarm setting.
     */
    private static synchronized void reschedule(final Context c,
                                                int backoffLevel,
                                                Intent intent) {
        String message = "reschedule => backoffLevel=" + backoffLevel;

        long now = System.currentTimeMillis();

        // Written before the wrap below, so the intent keeps the unclamped level.
        intent.putExtra("extra_backoff", backoffLevel);

        if (backoffLevel >= BACKOFF_DELAYS_MS.length)
            backoffLevel = 0;

        long triggerAtTime = 0;
        boolean rescheduleFromScratch = (backoffLevel == 0);
        if (rescheduleFromScratch) {
            // schedule randomly between 24 and 48 hrs from now
            long offset = (long) (new Random().nextDouble() * 24 + 24);
            message = "reschedule offset=" + offset + " hours";
            triggerAtTime = now + (DebugSettings.debug ? 60 * 1000 : (offset * 60 * 60 * 1000));

            // Makes canRun refuse unforced starts for a day, while the alarm itself fires at least
            // 24 hours out.
            SharedPrefs.putLong(c,
                    "licensing_service_last_trigger",
                    System.currentTimeMillis());
        } else {
            long backoff = DebugSettings.debug ? 20 * 1000 : BACKOFF_DELAYS_MS[backoffLevel];
            message = "reschedule backoff=" + backoff;
            triggerAtTime = now + backoff;

            // Clearing the trigger time lets canRun pass when this short retry fires.
            SharedPrefs.putLong(c,
                    "licensing_service_last_trigger",
                    0L);
        }

        if (DebugSettings.debug) {
            Date date = new Date(triggerAtTime);
            String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
            message = "reschedule next_trigger_date=" + dateString;
        }

        // RTC_WAKEUP fires at the wall-clock triggerAtTime even if the device sleeps, restarting
        // the service with the updated intent.
        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP,
                triggerAtTime,
                createPendingIntent(c, intent, /*intent_exists*/false));
    }

    private class LicenseCheckTask implements LicensingCallback,
            IabHelper.OnSetupFinishedListener,
            IabHelper.QueryInventoryFinishedListener,
            LicenseCallback,
            Runnable {
        /**
         * Each side counts down once: billing on setup failure or on the inventory result, and
         * licensing on either licenses or an error.
         */
        private CountDownLatch latch = new CountDownLatch(2 /* billing and licensing requests */);
        private IabHelper licenseClient;
        private Context appContext;
        private HashMap<String, String> products;

        /**
         * Null after the wait means billing failed or timed out.
         */
        private Inventory billingData;
        /**
         * Null after the wait means a licensing error or a timeout.
         */
        private List<License> licenses;
        private String acronym;
        /**
         * Holds the start time until a licensing callback turns it into the round-trip duration.
         */
        private long elapsedMillis;
        private int backoffLevel;
        private Intent retryIntent;

        public LicenseCheckTask(Context context,
                                String acronym,
                                HashMap<String, String> products,
                                int backoffLevel) {
            appContext = context.getApplicationContext();
            licenseClient = new IabHelper(appContext);
            this.acronym = acronym;
            this.products = products;
            this.backoffLevel = backoffLevel;

            this.retryIntent = createIntent(appContext, products, acronym, backoffLevel, false);
        }

        @Override
        public void run() {
            try {
                // start licensing and billing requests
                licenseClient.startSetup(this);
                elapsedMillis = System.currentTimeMillis();
                String request_id = LicenseManager.sendLicenseRequest(appContext, acronym, this /*callback*/);

                // wait for requests to finish
                try {
                    // The wait ends after 2 minutes even with counts left, and its result is
                    // ignored, so missing answers show up as null fields. Example: billing answers
                    // but the license request hangs, so licenses stays null and the next attempt
                    // is one backoff level up.
                    latch.await(2 * 60 * 1000 /* max wait between responses */, TimeUnit.MILLISECONDS /* time format */);

                    // reschedule with backoff if the billing data is not available or
                    // if the licensing error happened.
                    if (billingData == null || licenses == null) {
                        rescheduleWithBackoff();
                        // Needed because this return skips the setRunning(false) at the end of
                        // run.
                        setRunning(false);
                        return;
                    }

                    // grab current license state
                    List<License> old = CommonSettings.getLicenses();

                    // inject missing licenses
                    requestMissingLicenses();

                    // save new state
                    CommonSettings.setLicenses(licenses);

                    // sent bus events
                    EventBus.getDefault().post(new LicenseSnapshot(
                            old,
                            licenses,
                            request_id,
                            elapsedMillis));
                    // Sent only after the new licenses are saved; the run then schedules the next
                    // full check 24 to 48 hours away.
                    EventBus.getDefault().post(new LicenseList(licenses));

                    // job complete => reschedule from scratch
                    reschedule(appContext, 0, retryIntent);
                } catch (InterruptedException e) {
                    // Interruption counts as a failure; setRunning(false) at the end of run still
                    // executes.
                    rescheduleWithBackoff();
                } finally {
                    // Check in order to avoid a NPE
                    if (licenseClient != null) {
                        // Runs on every path, including the early return after a failed wait.
                        licenseClient.dispose();
                        // Release the reference to avoid possible leaks
                        licenseClient = null;
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException in setup, in the request or in result handling schedules
                // a fresh 24 to 48 hour check instead of a backoff retry.
                reschedule(appContext, 0, retryIntent);
            }
            setRunning(false);
        }

        private void rescheduleWithBackoff() {
            reschedule(appContext, backoffLevel + 1, retryIntent);
        }

        /**
         * Purchases whose SKU is not in products are skipped. Example: products {sku_a: prod1}, a
         * purchase of sku_a and licenses holding only prod2 lead to one processWalletSubscription
         * call for prod1, whose results go to onResult and onError, which ignore them.
         */
        private void requestMissingLicenses() throws InterruptedException {
            // check for missing licenses and ask the backend for them
            for (Purchase p : billingData.getPurchases()) {
                if (!products.containsKey(p.getSku()))
                    continue;

                String productId = products.get(p.getSku());
                boolean found = false;
                for (License lic : licenses) {
                    if (productId.equals(lic.getProductId())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    LicenseManager.processWalletSubscription(appContext,
                            p, billingData.getSkuDetails(p.getSku()),
                            productId,
                            this);
                }
            }
        }

        @Override
        public void onSetupFinished(BillingResult result) {
            // Counting down at once spares the full latch timeout; billingData stays null, so the
            // run backs off.
            if (!result.isSuccess() || licenseClient == null || products == null) {
                latch.countDown();
                return;
            }

            // Queries the SKUs held in products. onQueryInventoryFinished then counts down.
            licenseClient.queryInventoryAsync(true, new ArrayList<>(products.keySet()), this);
        }

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // A failed query still counts down, leaving billingData null.
            if (result.isSuccess()) {
                billingData = inventory;
            }
            latch.countDown();
        }

        @Override
        public void onLicensesReceived(List<License> licenses) {
            elapsedMillis = System.currentTimeMillis() - elapsedMillis;
            this.licenses = licenses;
            logLicenses(licenses);
            latch.countDown();
        }

        @Override
        public void onLicensingError(int errorCode, String message) {
            // licenses stays null, so the run backs off after the wait.
            elapsedMillis = System.currentTimeMillis() - elapsedMillis;
            latch.countDown();
        }

        @Override
        public void onResult(boolean oldLicenses) { /* do nothing */ }

        @Override
        public void onError(int errorCode, String message) { /* do nothing */ }

        private void logLicenses(List<License> licenses) {
            for (License lic : licenses)
                lic.toString();
        }
    }
}
