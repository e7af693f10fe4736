/*
 * Queries the Play billing inventory in a background GCM task and hands each valid purchase to
 * ProcessPurchaseService. onRunTask creates an IabHelper and picks the action from the task tag.
 * queryInventory starts the asynchronous setup, then onSetupFinished requests the inventory.
 * onQueryInventoryFinished schedules processing or a retry and disposes the helper. iabHelper,
 * retryCount and email are filled in onRunTask and read by these later callbacks.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.common.licensing.iab.IabHelper;
import com.brarilia.common.licensing.models.billing.BillingResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.preferences.SharedPrefs;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

/**
 * Worker service that is capable of querying Google Play for valid purchases
 */
public class QueryInventoryService extends GcmTaskService implements
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnSetupFinishedListener {

    private static final String TAG = QueryInventoryService.class.getSimpleName();
    /**
     * Tag of the retry task; a run under it always queries again.
     */
    private static final String RETRY_IAB_TAG = "iab.action.on.demand.request";
    private IabHelper iabHelper;
    private int retryCount = 0;
    private String email;

    @Override
    public int onRunTask(TaskParams taskParams) {
        // onRunTask returns as soon as setup has started; the query itself finishes later in the
        // callbacks.
        int result = GcmNetworkManager.RESULT_SUCCESS;
        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(false);
        email = EmailAccountUtils.getAccountEmail(this);

        switch (taskParams.getTag()) {
            // The automatic query runs only the first time: the stored flag is set before
            // querying, so later runs with this tag do nothing.
            case "iab.action.auto.request":
                if (!isAutoQueryEnabled(this)) {
                    markAutoQuery(this);
                    queryInventory(this);
                }
                break;
            case RETRY_IAB_TAG:
                queryInventory(this);
                break;
            default:
                // Any other tag fails without querying.
                result = GcmNetworkManager.RESULT_FAILURE;
                break;
        }
        return result;
    }

    /**
     * Setup is asynchronous. The inventory query starts from onSetupFinished.
     */
    private void queryInventory(Context context) {
        // A new helper is created only if none exists, as after a previous query disposed it.
        if (iabHelper != null) {
            iabHelper.startSetup(this);
        } else {
            iabHelper = new IabHelper(context);
            iabHelper.enableDebugLogging(false);
            iabHelper.startSetup(this);
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        if (result.isFailure()) {
            if (retryCount < 2) {
                // retry 2 times. 1st in 1 minute. 2nd in 1hr.
                long retryTime = retryCount == 0 ? DateUtils.MINUTE_IN_MILLIS : DateUtils
                        .HOUR_IN_MILLIS;
                schedulePeriodicRetry(RETRY_IAB_TAG, retryTime);
                retryCount++;
            }
        } else {
            // Every known SKU that has both details and a purchase in the inventory is handled.
            for (String sku : LicensingHelper.getSkuMap().keySet()) {
                if (hasValidPurchase(inventory, sku)) {
                    handlePurchase(inventory, sku);
                }
            }
        }

        // destroy state
        retryCount = 0;
        // The helper is disposed and the retry count reset after every result, success or failure.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    private boolean hasValidPurchase(Inventory inventory, String sku) {
        return inventory.hasSkuDetails(sku) && inventory.hasPurchase(sku);
    }

    private void handlePurchase(Inventory inventory, String sku) {
        Purchase purchase = inventory.getPurchase(sku);
        // A purchase is passed on only with a token, a SKU and a non-empty account email, since
        // the login takes the email.
        if (purchase != null && purchase.getToken() != null && purchase.getSku() != null &&
                !TextUtils.isEmpty(email)) {
            String logMessage = "Purchase status [ " + purchase.getPurchaseState() + "], orderId [" +
                    purchase.getOrderId() + " ]";
            ProcessPurchaseService.scheduleLoginAndProcess(this, email, purchase,
                                                           inventory.getSkuDetails(purchase.getSku()),
                                                           true, "tag_login_with_purchase");
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        // A failed setup ends the work without a query or a retry.
        if (!result.isSuccess()) {
            String errorMessage = "Error Iab setup, " + result.getMessage();
        } else {
            if (iabHelper != null) {
                iabHelper.queryInventoryAsync(true, LicensingHelper.getSkuList(), this);
            }
        }
    }

    private void schedulePeriodicRetry(String tag, long period) {
        String logMessage = "scheduleRetry " + tag;
        // Converts the millisecond period to the seconds GCM expects: one minute becomes 60.
        PeriodicTask task = new PeriodicTask.Builder().setService(QueryInventoryService.class)
                .setPeriod(period / 1000).setTag(tag).setPersisted(true).setRequiredNetwork(0) // no matter on what network :)
                .setUpdateCurrent(false).setRequiresCharging(true).build();
        GcmNetworkManager.getInstance(ApplockApp.getInstance()).schedule(task);
    }

    /**
     * Schedules a one-off run between one and four seconds ahead; the tag decides what onRunTask
     * does, and a pending task with the same tag is replaced.
     */
    public static void scheduleInventoryTask(Context context, String tag) {
        OneoffTask task = new OneoffTask.Builder().setService(QueryInventoryService.class)
                // try to schedule the task between 1 and 4 seconds from now
                .setExecutionWindow(1L, 4L).setTag(tag).setPersisted(true).setUpdateCurrent(true).setRequiredNetwork(0).build();
        GcmNetworkManager.getInstance(context).schedule(task);
    }

    private static void markAutoQuery(Context context) {
        SharedPrefs.putBoolean(context, "auto_query_key", true);
    }

    /**
     * Reads whether the automatic query has already run; only markAutoQuery writes this flag.
     */
    private static boolean isAutoQueryEnabled(Context context) {
        return SharedPrefs.getBoolean(context, "auto_query_key");
    }
}
