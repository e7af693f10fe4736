/*
 * Connects the in-app billing helper to the activity lifecycle. onCreate builds the helper, copies
 * the subclass's product ids and starts setup. A successful setup queries inventory for those ids
 * and hands the result to onInventoryLoaded. Purchases started by launchPurchaseFlow return
 * through onActivityResult to the helper and then to onPurchaseFinished, which checks the
 * developer payload before reporting success or failure. Subclasses supply the ids, the default
 * payload and the loading indicator, which is shown when async work starts and hidden as callbacks
 * report back. After onDestroy nulls the helper, the callbacks that check it return without
 * notifying the subclass.
 */
package com.brarilia.common.licensing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarilia.common.DebugSettings;
import com.brarilia.common.activities.BaseActivity;
import com.brarilia.common.licensing.iab.IabHelper;
import com.brarilia.common.licensing.models.billing.BillingResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseLicenseActivity extends BaseActivity
        implements IabHelper.OnSetupFinishedListener, IabHelper.OnPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener,
        IabHelper.OnConsumeMultiFinishedListener {
    /**
     * Starts empty so the field is non-null before onCreate replaces it with a copy of
     * getProductIds().
     */
    private List<String> productIds = new ArrayList<String>();
    private IabHelper billingHelper;
    protected static final String TAG = BaseLicenseActivity.class.getSimpleName();
    /**
     * Filled by getPayload when a purchase is launched, then compared with the returned purchase's
     * developer payload.
     */
    private String payload;

    protected abstract void setLoadingVisible(boolean loadingVisible);

    protected abstract void onInventoryLoaded(Inventory inventory);

    protected abstract void onPurchased(Purchase purchase);

    protected abstract void onPurchaseFailed(BillingResult result);

    protected abstract Collection<String> getProductIds();

    protected abstract String getDefaultPayload();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingHelper = new IabHelper(this);
        billingHelper.enableDebugLogging(DebugSettings.debug);

        // The ids are copied into a new list, so later changes to the subclass's collection do not
        // alter the query, and a null collection becomes an empty list.
        Collection<String> products = getProductIds();
        if (products != null) {
            productIds = new ArrayList<String>(products);
        } else {
            productIds = new ArrayList<String>();
        }

        // Runs after productIds is filled, because onSetupFinished queries with that list.
        billingHelper.startSetup(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is nulled here so the callbacks' null checks treat later results as arriving
        // after destruction.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first, and the superclass gets it only when the helper does
        // not handle it; if the helper is null, neither is called.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        // If setup fails, no inventory is queried and the loading indicator is never shown.
        if (result.isSuccess()) {
            if (billingHelper != null) {
                setLoadingVisible(true);
                billingHelper.queryInventoryAsync(true, productIds, this);
            }
        }
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (billingHelper == null)
            return;

        if (result.isFailure()) {
            setLoadingVisible(false);
            onPurchaseFailed(result);
            return;
        }

        // A successful purchase whose payload differs is turned into a failure result with code
        // -1003 and a null message.
        if (!isPayloadMatching(purchase)) {
            BillingResult verificationError = new BillingResult(-1003,
                    null);
            setLoadingVisible(false);
            onPurchaseFailed(verificationError);
            return;
        }
        setLoadingVisible(false);
        onPurchased(purchase);
    }

    private boolean isPayloadMatching(Purchase purchase) {
        // If getDefaultPayload returned "abc" at launch, only a purchase whose developer payload
        // is "abc" passes.
        return purchase.getDeveloperPayload().equals(payload);
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        // On failure the method returns without calling onInventoryLoaded.
        if (billingHelper == null || result.isFailure())
            return;

        onInventoryLoaded(inventory);
        setLoadingVisible(false);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        // The consume result is not passed to the subclass; only the loading indicator is hidden.
        if (billingHelper != null) {
            setLoadingVisible(false);

        }
    }

    @Override
    public void onConsumeMultiFinished(List<Purchase> purchases,
                                 List<BillingResult> results) {
        if (billingHelper != null) {

            StringBuilder errorsMsg = new StringBuilder();
            errorsMsg.append("Error while consuming: ");
            // Purchases and results are paired by index, and the loop stops at the end of the
            // shorter list.
            for (int i = 0; i < purchases.size() && i < results.size(); i++) {
                Purchase purchase = purchases.get(i);
                BillingResult result = results.get(i);
                if (!result.isSuccess()) {
                    errorsMsg.append(result);
                }
            }
            setLoadingVisible(false);

        }
    }

    protected void launchPurchaseFlow(String productId) {
        setLoadingVisible(true);

        // The helper must be non-null, so this works only between onCreate and onDestroy; the
        // outcome arrives through onActivityResult and onPurchaseFinished.
        billingHelper.launchPurchaseFlow(this, productId,
                "inapp", 48392, this, getPayload());
    }

    // lazily falls back to the default payload
    private String getPayload() {
        // TextUtils.isEmpty covers both null and "", so an empty default is fetched again on the
        // next call.
        if (TextUtils.isEmpty(payload)) {
            payload = getDefaultPayload();
        }
        return payload;
    }

    protected void consumePurchases(List<Purchase> purchases) {
        setLoadingVisible(true);

        // The list form reports back through onConsumeMultiFinished.
        billingHelper.consumeAsync(purchases, this);
    }
}
