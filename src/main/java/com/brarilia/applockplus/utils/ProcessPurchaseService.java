/*
 * Completes a purchase in the background. scheduleLoginAndProcess stores the account email,
 * purchase and SKU details in shared preferences and schedules a one-off GCM task. onRunTask later
 * reads them back, logs in with the purchase token and, if a stored avatar exists, asks
 * LicenseManager to process the subscription. Each asynchronous step is awaited on resultLatch,
 * which the callbacks count down. Success cancels the retry task, clears the stored details and
 * restarts licensing, while a failed login and most licence errors schedule a periodic retry that
 * reruns the same stored data.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.licensing.LicenseCallback;
import com.brarilia.common.licensing.LicenseManager;
import com.brarilia.common.licensing.LicensingService;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.login.AccountApi;
import com.brarilia.common.login.AuthCallback;
import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.model.UserProfile;
import com.brarilia.common.preferences.SharedPrefs;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Worker service responsible with login and license update after a purchase flow
 */
public class ProcessPurchaseService extends GcmTaskService implements LicenseCallback {

    /**
     * Replaced with a fresh count of one before each asynchronous call in onRunTask, so each wait
     * ends at the first callback for that call; every callback path counts it down.
     */
    private CountDownLatch resultLatch;
    /**
     * Tag of the periodic retry task; success cancels tasks under this tag, while the first run
     * uses the tag given by the caller.
     */
    private static final String LOGIN_AND_PROCESS_PURCHASE_TAG = "tag_login_and_process_purchase";
    private static final String TAG = ProcessPurchaseService.class.getName();

    /**
     * The details are saved before the task is scheduled because onRunTask reads them only from
     * preferences; setUpdateCurrent(true) lets a new call replace a pending task with the same
     * tag.
     */
    public static void scheduleLoginAndProcess(Context context, String googleEmail, Purchase purchase,
                                               SkuDetails skuDetails, boolean runInWifi, String tag) {
        saveBillingDetails(context, googleEmail, purchase, skuDetails);

        OneoffTask task = new OneoffTask.Builder().setService(ProcessPurchaseService.class)
                // try to schedule the task between 1 and 4 seconds from now
                .setExecutionWindow(1L, 4L).setTag(tag).setPersisted(true).setUpdateCurrent(true).setRequiredNetwork(0).build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    /**
     * The login answers onSuccess / onAuthError; onError is the licence request's. A field, since
     * the login's response handler holds its callback weakly.
     */
    private final AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onSuccess(UserProfile user, Subscription subscription) {
            ProcessPurchaseService.this.onSuccess(user, subscription);
        }

        @Override
        public void onError(int statusCode, String errorMessage) {
            onAuthError(statusCode, errorMessage);
        }
    };

    /**
     * Cancelling the retry task here stops periodic retries once a login has gone through.
     */
    public void onSuccess(UserProfile userProfile, Subscription subscription) {
        String logMessage = "MYA login success, " + userProfile.getEmail();
        GcmNetworkManager.getInstance(ApplockApp.getInstance()).cancelTask(LOGIN_AND_PROCESS_PURCHASE_TAG,
                                                                           ProcessPurchaseService.class);

        resultLatch.countDown();
    }

    /**
     * A failed login schedules the periodic retry and still releases the latch so onRunTask stops
     * waiting.
     */
    public void onAuthError(int i, String s) {
        String logMessage = "MYA login failed, onAuthError, " + s;
        scheduleRetry(LOGIN_AND_PROCESS_PURCHASE_TAG);
        resultLatch.countDown();
    }

    @Override
    public void onResult(boolean success) {
        String logMessage = "Process purchase successful " + success;
        ApplockApp app = ApplockApp.getInstance();
        // On success the stored purchase is no longer needed: the retry is cancelled, the
        // preferences cleared and licensing forced to refresh.
        if (success) {
            GcmNetworkManager.getInstance(app).cancelTask(LOGIN_AND_PROCESS_PURCHASE_TAG,
                                                          ProcessPurchaseService.class);
            clearBillingDetails(app);
            LicensingService.enable(app);
            LicensingService.startForced(app, LicensingHelper.getSkuMap(), "aplp0");
        } else {
            // A failure posts an event carrying null licences and schedules no retry.
            LicenseList licenseList = new LicenseList(null);
            EventBus.getDefault().post(licenseList);
        }
        resultLatch.countDown();
    }

    @Override
    public void onError(int errorCode, String error) {
        String logMessage = "Process purchase error, " + errorCode;
        // Any code other than the four listed schedules a retry; those four end the attempt
        // without one.
        if (!(errorCode == 911 || errorCode == 913 || errorCode == 914 || errorCode == 915)) {
            scheduleRetry(LOGIN_AND_PROCESS_PURCHASE_TAG);
        }
        resultLatch.countDown();
    }


    @Override
    public int onRunTask(TaskParams taskParams) {
        int result = 0;
        String logMessage = "onRunTask tag [ " + taskParams.getTag() + " ]";

        // With no stored purchase, or JSON that fails to parse, the task does nothing and returns
        // 0.
        Purchase purchase = getPurchaseDetails(this);
        if (purchase != null) {
            try {
                // The latch has to exist before login is called, since the callback counts it
                // down.
                resultLatch = new CountDownLatch(1);
                AccountApi.login(this, getGoogleEmail(this), purchase.getToken(), purchase.getSku(),
                                 authCallback);
                // Each step waits at most 120000 ms, two minutes; a timeout returns 1, the same
                // value the interrupt path below returns with its reschedule message.
                if (!resultLatch.await(120000L, TimeUnit.MILLISECONDS)) {
                    return 1;
                }

                UserAvatar avatar = UserAvatar.loadStored();

                // Licence processing runs only when a stored avatar is present and the SKU details
                // parse; otherwise the task ends after the login.
                if (avatar != null) {
                    SkuDetails skuDetails = getSkuDetails(this);
                    if (skuDetails != null) {
                        resultLatch = new CountDownLatch(1);
                        LicenseManager.processWalletSubscription(this, purchase, skuDetails,
                                                                 LicensingHelper.getValueBySku(
                                                                         skuDetails.getSku()), this);
                        if (!resultLatch.await(120000L, TimeUnit.MILLISECONDS)) {
                            return 1;
                        }
                    }
                }
            } catch (InterruptedException e) {
                String errorMessage = "InterruptedException, reschedule task,  " + e;
                result = 1;
            }
        }
        return result;
    }

    private void scheduleRetry(String tag) {
        String logMessage = "scheduleRetry " + tag;
        // Runs every 28800 seconds, eight hours, only while charging and across reboots;
        // setUpdateCurrent(false) keeps an already scheduled task with this tag in place.
        PeriodicTask task = new PeriodicTask.Builder().setService(ProcessPurchaseService.class)
                .setPeriod(28800L).setTag(tag).setPersisted(true).setRequiredNetwork(0) // no matter on what network :)
                .setUpdateCurrent(false).setRequiresCharging(true).build();
        GcmNetworkManager.getInstance(ApplockApp.getInstance()).schedule(task);
    }

    private String getGoogleEmail(Context context) {
        return SharedPrefs.getString(context, "key_google_email");
    }

    private Purchase getPurchaseDetails(Context context) {
        String jsonPurchase = SharedPrefs.getString(context, "key_purchase_details");
        Purchase purchase = null;
        try {
            // Gson returns null for a null string, so a missing preference yields null just as bad
            // JSON does.
            purchase = new Gson().fromJson(jsonPurchase, Purchase.class);
        } catch (JsonSyntaxException e) {
            // Do nothing
        }
        return purchase;
    }

    private SkuDetails getSkuDetails(Context context) {
        String jsonSkus = SharedPrefs.getString(context, "key_sku_details");
        SkuDetails skuDetails = null;
        try {
            skuDetails = new Gson().fromJson(jsonSkus, SkuDetails.class);
        } catch (JsonSyntaxException e) {
            // Do nothing
        }
        return skuDetails;
    }

    private static void saveBillingDetails(Context context, String googleEmail, Purchase purchase,
                                           SkuDetails skuDetails) {
        Gson gson = new Gson();
        SharedPrefs.putString(context, "key_google_email", googleEmail);
        SharedPrefs.putString(context, "key_purchase_details", gson.toJson(purchase));
        SharedPrefs.putString(context, "key_sku_details", gson.toJson(skuDetails));
    }

    /**
     * Removes all three keys written by saveBillingDetails.
     */
    private void clearBillingDetails(Context context) {
        SharedPrefs.removePref(context, "key_google_email");
        SharedPrefs.removePref(context, "key_purchase_details");
        SharedPrefs.removePref(context, "key_sku_details");
    }
}
