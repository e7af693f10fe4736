/*
 * Listing details for one product, parsed from the store's JSON in the constructor and also
 * mappable by Gson. The raw JSON is kept for toString. The price in micros is turned into a
 * two-decimal string for getPriceValue, which is the value sent as the purchase price.
 */
package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails implements GSONModel {
    @SerializedName("itemType") private String mItemType;
    @SerializedName("sku") private String mSku;
    @SerializedName("type") private String mType;
    @SerializedName("price") private String mPrice;
    @SerializedName("title") private String mTitle;
    @SerializedName("description") private String mDescription;
    @SerializedName("json") private String mJson;
    @SerializedName("currencyCode") private String mCurrencyCode;
    @SerializedName("priceValue") private String mPriceValue;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mCurrencyCode = o.optString("price_currency_code");
        // Missing keys become empty strings through optString; a missing micros amount falls back
        // to 1.
        long priceValue = o.optLong("price_amount_micros", 1l);
        // Micros are divided by one million as a double and rounded half up to two places: 2990000
        // gives "2.99", 1234567 gives "1.23", and the fallback 1 gives "0.00".
        mPriceValue = new BigDecimal(priceValue / 1e6).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceValue() {
        return mPriceValue;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
