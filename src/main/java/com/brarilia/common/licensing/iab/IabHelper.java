/*
 * Drives the billing service through its binder. startSetup binds and the connection sets the
 * service field that every later call uses, so setup must have connected first. Inventory and
 * consume calls run on new threads and post their results through a main-looper Handler. The
 * purchase flow keeps its request code, item type and listener in fields until
 * handleActivityResult matches them. dispose unbinds and drops the service and any waiting
 * purchase listener.
 */
package com.brarilia.common.licensing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brarilia.common.licensing.models.billing.BillingResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper (billing API v3): binds to the store's billing service, loads the
 * inventory (owned purchases and product details), runs the purchase flow through the store's buy
 * intent and consumes purchases. Listeners are told on the main thread.
 */
public class IabHelper {
    /**
     * Log tag, also the name given to the worker threads.
     */
    private static final String TAG = IabHelper.class.getSimpleName();
    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;

    private final Context context;
    /**
     * Bound to the main looper so worker threads can hand listener calls back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; calls made while it is null
     * throw NullPointerException, which the async and purchase paths report as -1001.
     */
    private IInAppBillingService service;
    /**
     * Kept only when bindService succeeded, so dispose unbinds exactly what was bound.
     */
    private ServiceConnection serviceConnection;
    private boolean debugLogging;

    // the purchase flow waiting for its activity result
    private int requestCode;
    /**
     * Item type of the running flow, used to build the Purchase from the returned data.
     */
    private String purchasingItemType;
    /**
     * Non-null only while a flow waits for its result; it is cleared when the result is handled or
     * on dispose, after which a matching result returns false.
     */
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    public IabHelper(Context context) {
        // The application context is kept so the binding is not tied to one activity.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }

    /**
     * Binds to the store's billing service and asks whether it sells in-app products.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs when the bind completes; the setup listener is told only here, or in the
                // failed-bind branch below.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                } catch (RemoteException e) {
                    // A failed binder call during setup is reported as -1001, the helper's
                    // remote-exception code.
                    response = -1001;
                }
                logDebug("setup finished: " + response);
                // The code is the store's answer to whether in-app billing is supported; 0 means
                // it is.
                listener.onSetupFinished(new BillingResult(response, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped; the connection stays recorded, so dispose still
                // unbinds it.
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store's package makes the intent explicit, as bindService requires on newer
        // platform versions.
        serviceIntent.setPackage("com.android.vending");
        if (context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = connection;
        } else {
            // 3 is the store's billing-unavailable code, so a failed bind looks to callers like
            // unsupported billing.
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (serviceConnection != null) {
            // The binding is released here even after a disconnect, because the connection stays
            // recorded.
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        // With the listener gone, a late purchase result makes handleActivityResult return false.
        purchaseListener = null;
    }

    /**
     * Loads the owned purchases and, when asked, the details of the given products, on a worker
     * thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new Inventory per query; the listener gets it even on failure, possibly
                // holding purchases from before the failing step.
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory);
                    // Product details are fetched only when purchases loaded with code 0, so the
                    // first failing code is the one reported.
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(inventory, skus);
                    }
                } catch (RemoteException | NullPointerException e) {
                    response = -1001;
                } catch (JSONException e) {
                    // -1002 marks purchase or product JSON that failed to parse.
                    response = -1002;
                }
                final BillingResult result = new BillingResult(response, null);
                logDebug("inventory: " + result);
                // The listener always runs on the main thread, whatever the outcome.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }, TAG).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // The continuation token is null, so only the first page of owned purchases is read.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response == 0) {
            for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                // Every entry is built as an in-app item, since only "inapp" is queried.
                inventory.addPurchase(new Purchase("inapp", data));
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because the Bundle stores that type; a null skus list throws
        // here and is reported as -1001.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), "inapp", query);
        int response = details.getInt("RESPONSE_CODE");
        if (response == 0) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails("inapp", json));
            }
        }
        return response;
    }

    /**
     * Opens the store's buy screen for the product; its activity result comes back through
     * handleActivityResult. A store that refuses at once tells the listener right away.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnPurchaseFinishedListener listener, String developerPayload) {
        try {
            // The developer payload is handed to the store together with the buy request.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType,
                    developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A non-zero code, for example 7 for an item already owned, ends the flow before any
            // flow state is stored.
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, so handleActivityResult can match the result
            // when it comes back.
            this.requestCode = requestCode;
            this.purchasingItemType = itemType;
            this.purchaseListener = listener;
            // The activity must forward onActivityResult for this request code to
            // handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // -1004 reports that the buy intent could not be sent.
            listener.onPurchaseFinished(new BillingResult(-1004, null), null);
        } catch (RemoteException | NullPointerException e) {
            listener.onPurchaseFinished(new BillingResult(-1001, null), null);
        }
    }

    /**
     * True when the result belongs to the running purchase flow; its listener then gets the
     * purchase, or why there is none.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no waiting flow, leaves the result to the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before calling out, so each flow reports exactly once.
        purchaseListener = null;

        // Missing data counts as a bad response (-1002); a missing RESPONSE_CODE extra reads as 0.
        int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
        // Success needs both RESULT_OK and code 0; the purchase is then parsed from
        // INAPP_PURCHASE_DATA.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            try {
                listener.onPurchaseFinished(new BillingResult(0, null),
                        new Purchase(purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA")));
            } catch (JSONException | NullPointerException e) {
                // Missing or unparsable purchase data gives -1002 and no purchase.
                listener.onPurchaseFinished(new BillingResult(-1002, null), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen gives -1005, whatever code the data held.
            listener.onPurchaseFinished(new BillingResult(-1005, null), null);
        } else {
            // Any other outcome passes the store's code through, e.g. RESULT_OK with code 4 gives
            // 4; code 0 without RESULT_OK or RESULT_CANCELED becomes -1006.
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : -1006, null), null);
        }
        return true;
    }

    /**
     * Consumes the purchases on a worker thread; the listener gets one result per purchase.
     */
    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Copied so later changes to the caller's list don't reach the worker, and the listener
        // gets the same list that was consumed.
        final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BillingResult> results = new ArrayList<BillingResult>();
                for (Purchase purchase : consumed) {
                    int response;
                    try {
                        // Each purchase is consumed by its token; one failure does not stop the
                        // rest.
                        response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    } catch (RemoteException | NullPointerException e) {
                        response = -1001;
                    }
                    // Results are added in order, so results[i] belongs to consumed[i].
                    results.add(new BillingResult(response, null));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(consumed, results);
                    }
                });
            }
        }, TAG).start();
    }
}
