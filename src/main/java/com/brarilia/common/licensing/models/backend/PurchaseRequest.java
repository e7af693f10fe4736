/*
 * Builds a registration request for a completed purchase. The constructor fills a fresh
 * DeviceDetails from the Purchase, takes price and currency from the SkuDetails, and adds optional
 * subscription details. It then sets the app id to the given user id. The purchase and skuDetails
 * must be non-null. Subscription details may be null, but then the purchase type must be non-null.
 */
package com.brarilia.common.licensing.models.backend;

import android.content.Context;

import com.brarilia.common.backend.model.DeviceDetails;
import com.brarilia.common.backend.model.RegistrationModel;
import com.brarilia.common.licensing.iab.SubscriptionDetails;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.google.gson.annotations.SerializedName;

/**
 * Registration request carrying the details of a purchase.
 */
public class PurchaseRequest extends RegistrationModel {

    @SerializedName("_debugPurchase")
    private Integer debugPurchase; // used for debugging

    public PurchaseRequest(Context context, Purchase purchase, SkuDetails skuDetails, String userId, SubscriptionDetails subscriptionDetails) {
        super(context);

        info = new DeviceDetails();

        String orderId = purchase.getOrderId();
        // A missing or empty order id marks the purchase as a test; otherwise the order id is
        // stored and the test flag is cleared.
        if (orderId != null && 0 < orderId.length()) {
            info.setOrderId(orderId);
            info.setTest(false);
        } else {
            info.setTest(true);
        }
        info.setPackageName(purchase.getPackageName());
        info.setProductId(purchase.getSku());
        info.setPurchaseTime(purchase.getPurchaseTime());
        info.setPurchaseState(purchase.getPurchaseState());
        info.setPurchaseToken(purchase.getToken());
        info.setDeveloperPayload(purchase.getDeveloperPayload());

        // add price and currency from sku details
        info.setPrice(skuDetails.getPriceValue());
        info.setCurrency(skuDetails.getCurrencyCode());

        // add subscription type and runtime
        if (subscriptionDetails != null) {
            info.setSubscriptionType(subscriptionDetails.getSubscriptionType());
            info.setRuntime(subscriptionDetails.getRuntime());
            info.setPurchaseType("subscriptions");
        } else {
            // Without subscription details, only type "inapp" maps to "products"; any other type,
            // such as "subs", is sent as "subscriptions".
            info.setPurchaseType(purchase.getType().equals("inapp") ? "products" : "subscriptions");
        }

        id.setAppId(userId);
    }
}
