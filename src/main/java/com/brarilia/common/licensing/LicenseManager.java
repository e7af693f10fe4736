/*
 * Static helpers that connect the backend license endpoints to the license list stored in
 * CommonSettings. Requests go through the shared Volley queue, and results arrive on listeners.
 * updateLicense fetches one license with queryLicense and merges it with addOrReplaceLocalLicense,
 * which upserts by id, saves the list and posts a LicenseList event. sendLicenseRequest lists the
 * user's licenses. processWalletSubscription posts a purchase and routes the reply through
 * LicenseResponseHandler. createLocalLicense builds a provisional License from a JSON template.
 */
package com.brarilia.common.licensing;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.certs.JsonRequest;
import com.brarilia.common.backend.certs.ObjectRequest;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.licensing.helper.ReceiptListener;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.licensing.models.jsonapi.LicenseDocument;
import com.brarilia.common.licensing.models.licenses.LicensesDocument;
import com.brarilia.common.licensing.models.backend.PurchaseRequest;
import com.brarilia.common.licensing.models.backend.SubscriptionResponse;
import com.brarilia.common.preferences.TrackingIds;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Queries, creates and locally stores licenses.
 */
public class LicenseManager {

    private static final String TAG = LicenseManager.class.getName();

    public static void updateLicense(final Context context, final String appId, final String licenseId) {
        // A null or empty id sends no request.
        if (!TextUtils.isEmpty(licenseId)) {
            queryLicense(context, appId, licenseId,
                    new Response.Listener<LicenseDocument>() {
                        @Override
                        public void onResponse(LicenseDocument licenseDocument) {
                            if (licenseDocument != null) {
                                // Only the data of a non-null document is merged into local
                                // storage.
                                addOrReplaceLocalLicense(licenseDocument.getData());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // query failures are ignored
                        }
                    });
        }
    }

    public static void queryLicense(Context context,
                                    String appId, String licenseId,
                                    Response.Listener<LicenseDocument> licenseListener,
                                    Response.ErrorListener errorListener)
    {
        // The access token is the tracking id built from the context and app id.
        String userTrackingId = TrackingIds.buildTrackingId(context, appId);
        // Every "/android" is removed from the base URL, so a base of "base/android/" with id 42
        // and token T gives "base/licenses/42/?access_token=T".
        String url = String.format("%s%s/%s/?access_token=%s", BackendConfig.ssldUrl.replace("/android", ""), "licenses", licenseId, userTrackingId);
        ObjectRequest<LicenseDocument> queryLicenseDocument = new ObjectRequest<LicenseDocument>(url, LicenseDocument.class, licenseListener, errorListener);

        // Added to the process-wide queue; the listeners receive the outcome.
        SingletonRequestQueue.getInstance(context).add(queryLicenseDocument);
    }

    public static String sendLicenseRequest(Context context, String appId, LicensingCallback callback) {
        String userTrackingId = TrackingIds.buildTrackingId(context, appId);

        ResponseHandler licenseResponseHandler = new ResponseHandler(callback);

        String url = String.format("%s%s/?access_token=%s", BackendConfig.ssldUrl.replace("/android", ""), "licenses", userTrackingId);
        // The same handler serves as both the success and the error listener.
        ObjectRequest<LicensesDocument> getLicenseId = new ObjectRequest<>(url, LicensesDocument.class, licenseResponseHandler, licenseResponseHandler);

        SingletonRequestQueue.getInstance(context).add(getLicenseId);

        // Returns the request URL, not a result; the outcome reaches the callback through the
        // handler.
        return url;
    }

    public static void processWalletSubscription(final Context context, final Purchase purchase, final SkuDetails skuDetails, final String appId, final LicenseCallback callback) {
        // Passes no receipt listener.
        processWalletSubscriptionWithListener(context, purchase, skuDetails, appId, callback, null);
    }

    public static void processWalletSubscriptionWithListener(final Context context, final Purchase purchase, final SkuDetails skuDetails, final String appId, final LicenseCallback callback, ReceiptListener receiptListener) {
        // This constructor throws IllegalArgumentException for a null callback, before any request
        // is built.
        LicenseResponseHandler licenseResponseHandler = new LicenseResponseHandler(context, appId, callback);

        PurchaseRequest purchaseRequest = new PurchaseRequest(context, purchase, skuDetails, appId, receiptListener);
        // Unlike the query URLs, the base URL is used here with "/android" kept.
        String url = BackendConfig.ssldUrl + "processWalletSubscription";

        JsonRequest<SubscriptionResponse> getLicenseId = new JsonRequest<>(url, purchaseRequest, SubscriptionResponse.class,
                licenseResponseHandler, licenseResponseHandler, 5000);

        SingletonRequestQueue.getInstance(context).add(getLicenseId);
    }

    // Generate a local temporary license
    public static License createLocalLicense(String appId, boolean isEval, String expirationDate) {
        String userAppLicense;

        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the L suffix makes the product long,
        // because it exceeds the int maximum of 2,147,483,647.
        long thirtyDaysFromNow = System.currentTimeMillis() + (30 * 24 * 60 * 60 * 1000L);
        String parsedDate = License.iso8601format.format(new Date(thirtyDaysFromNow));

        // A given date is read in server format and rewritten as ISO 8601; if parsing fails, the
        // 30-day default stays.
        if (expirationDate != null) {
            try {
                Date d = License.serverFormat.parse(expirationDate);
                // DateFormat.format accepts the millisecond value as a Number.
                parsedDate = License.iso8601format.format(d.getTime());
            } catch (ParseException ex) {
                // ignore
            }
        }

        // build the local temporary license
        userAppLicense = String.format("{\"relationships\": {\"app\": {\"data\": {\"type\": \"apps\", \"id\": \"%s\"}}, \"user\": {\"data\": {\"type\": \"users\", \"id\": 0}}}, \"attributes\": {\"runtime_unit\": \"months\", \"expiration_date\": \"%s\", \"key\": \"\", \"devices_limit\": 1, \"runtime\": 240, \"type\": \"%s\"}, \"type\": \"licenses\", \"id\": \"generated-at-purchase\"}",
                appId, parsedDate, isEval ? "eval" : "paid");

        // Stays null if the filled-in template is not valid JSON, for example when appId contains
        // a quote, so callers can receive null.
        License tempLicense = null;

        try {
            Gson jsonDeserializer = new Gson();
            tempLicense = jsonDeserializer.fromJson(userAppLicense, License.class);
        } catch (JsonSyntaxException ex) {
            ;
        }

        return tempLicense;
    }

    public static void addOrReplaceLocalLicense(License license) {
        if (license != null) {
            boolean licenseExists = false;

            String incomingLicenseId = license.getId();
            List<License> licenses = CommonSettings.getLicenses();

            // Linear search by id; the first match is replaced in place, keeping its position in
            // the list.
            for (int index = 0; index < licenses.size(); index++) {
                licenseExists = incomingLicenseId.equals(licenses.get(index).getId());

                if (licenseExists) {
                    licenses.set(index, license);
                    break;
                }
            }

            // An id not found in the list is appended.
            if (!licenseExists) {
                licenses.add(license);
            }

            // The whole list is written back before the event is posted, so subscribers that read
            // storage see the change.
            CommonSettings.setLicenses(licenses);
            EventBus.getDefault().post(new LicenseList(null));
        }

    }


}
