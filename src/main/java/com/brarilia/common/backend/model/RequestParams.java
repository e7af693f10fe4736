/*
 * Gson model for the "id" block of request bodies, collecting device identifiers, credentials and
 * purchase data. Device-derived setters read DeviceInfo, CommonSettings or the Context when they
 * are called; the other setters store values the caller supplies. Only fields that have been set
 * carry values, except isAnonymous, which as a primitive int always has one.
 */
package com.brarilia.common.backend.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.security.PasswordEncoder;
import com.brarilia.common.storage.CommonSettings;
import com.brarilia.common.preferences.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class RequestParams implements GSONModel {

    private static final String PURCHASE_TYPE_PRODUCTS = "products";

    // options available for "uidType"
    public static final String UID_TYPE_HASH = "hash";
    /**
     * setUidType picks one of these two values.
     */
    public static final String UID_TYPE_IMEI = "imei";

    @SerializedName("uid")
    private String uid;

    @SerializedName("uidType")
    private String uidType;

    @SerializedName("serial")
    private String serial;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("oeDeviceId")
    private String oeDeviceId;

    @SerializedName("token")
    private String token;

    @SerializedName("tokenType")
    private String tokenType;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("imei")
    private String imei;

    /**
     * A primitive int, so it is 0 unless setAnonymous(true) has run, and Gson writes it even when
     * it was never set.
     */
    @SerializedName("isAnonymous")
    private int isAnonymous;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("productId")
    private String productId;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("appId")
    private String appId;

    @SerializedName("partnerId")
    private String partnerId;

    @SerializedName("clientId")
    private String clientId;

    @SerializedName("commandId")
    private String commandId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUidType(Context context) {
        // A tablet gets "hash", and any other device gets "imei".
        uidType = DeviceInfo.isTablet(context) ? UID_TYPE_HASH : UID_TYPE_IMEI;
    }

    public void setSerial() {
        this.serial = DeviceInfo.getSerialNumber();
    }

    public void setDeviceId() {
        // Copies the server-assigned id held in CommonSettings at the moment of the call.
        this.deviceId = CommonSettings.getRegisteredServerDeviceId();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * The email is always overwritten, even with null. The password is overwritten only when it is
     * non-null, and then in encoded form, so a null password leaves any earlier encoded value in
     * place.
     */
    public void setEmailAndPassword(String email, String password) {
        this.email = email;
        if (password != null) {
            this.password = PasswordEncoder.getInstance().encode(password);
        }
    }

    public void setImei(Context context) {
        this.imei = DeviceInfo.getDeviceId(context);
    }

    public void setAnonymous(boolean isAnonymous) {
        // Maps true to 1 and false to 0 for the JSON body.
        this.isAnonymous = isAnonymous ? 1 : 0;
    }

    /**
     * Also overwrites email and fixes purchaseType to "products", so calling it after
     * setEmailAndPassword replaces the email set there.
     */
    public void setPurchase(String email, String purchaseToken, String productId) {
        this.email = email;
        this.purchaseToken = purchaseToken;
        this.purchaseType = PURCHASE_TYPE_PRODUCTS;
        this.productId = productId;
    }

    public void setPackageName(Context context) {
        // Uses the application context's package name, so any Context from the app gives the same
        // result.
        packageName = context.getApplicationContext().getPackageName();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
