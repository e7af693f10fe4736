// Stand-in for the store's in-app billing service (IInAppBillingService, billing API v3) in this build:
// there is no store to pay in. Every in-app product asked about is listed at one stand-in price, the
// inventory holds no purchase, and a purchase does not complete (the store answers "user cancelled",
// 1). Only a test's own call (setPurchase, this stand-in's own) puts an owned purchase in the
// inventory; buying an owned product answers "already owned" (7), as the store does.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final Map<String, String> purchases = new LinkedHashMap<>();

        /** A test's own call: the product is owned, with this developer payload (null: not owned). */
        public static synchronized void setPurchase(String sku, String developerPayload) {
            if (developerPayload == null) {
                purchases.remove(sku);
            } else {
                purchases.put(sku, developerPayload);
            }
        }

        /** Whatever the binder (none in this host), the answer comes from this stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 0 for any API version and product type; the store answers 3 when billing of
            // that type is unavailable.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(json("productId", sku, "type", type, "price", "US$2.99", "price_amount_micros", 2990000L,
                        "price_currency_code", "USD", "title", sku, "description", sku));
            }
            Bundle answer = response(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (Stub.class) {
                return response(purchases.containsKey(sku) ? 7 : 1);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Type and continuation token are ignored, so a subscription query gets the same list
            // and no INAPP_CONTINUATION_TOKEN is ever set.
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (Stub.class) {
                for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                    skus.add(purchase.getKey());
                    data.add(json("orderId", "", "packageName", packageName, "productId", purchase.getKey(),
                            "purchaseTime", 0L, "purchaseState", 0, "purchaseToken", "token-" + purchase.getKey(),
                            "developerPayload", purchase.getValue()));
                    // The signature is empty, whereas the store signs each purchase's data with
                    // the app's key.
                    signatures.add("");
                }
            }
            Bundle answer = response(0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (Stub.class) {
                return purchases.keySet().remove(purchaseToken.substring("token-".length())) ? 0 : 8;
            }
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        private static String json(Object... pairs) {
            JSONObject object = new JSONObject();
            try {
                for (int i = 0; i < pairs.length; i += 2) {
                    object.put((String) pairs[i], pairs[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return object.toString();
        }
    }
}
