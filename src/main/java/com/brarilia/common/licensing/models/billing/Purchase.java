/*
 * Parses the store's purchase JSON once in the constructor into typed fields and keeps the raw
 * text in mJson. The item type is not read from the JSON but given by the caller. The Gson names
 * let a Purchase be stored and read back as JSON, and the getters return the parsed values.
 */
package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, as the store's purchase data (JSON) describes it.
 */
public class Purchase implements GSONModel {
    @SerializedName("itemType") private String mItemType;
    @SerializedName("orderId") private String mOrderId;
    @SerializedName("packageName") private String mPackageName;
    @SerializedName("productId") private String mSku;
    @SerializedName("purchaseTime") private long mPurchaseTime;
    @SerializedName("purchaseState") private int mPurchaseState;
    @SerializedName("developerPayload") private String mDeveloperPayload;
    @SerializedName("purchaseToken") private String mToken;
    @SerializedName("json") private String mJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here; IabHelper reports that as -1002.
        JSONObject o = new JSONObject(mJson);
        // For missing keys optString gives "" and optLong and optInt give 0, so absent fields
        // never become null.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // A "token" key takes precedence; otherwise "purchaseToken" is used, and "" when neither
        // is present.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
