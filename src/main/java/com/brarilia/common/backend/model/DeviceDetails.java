/*
 * Gson model for the device and purchase details that ProfileModel and RegistrationModel embed as
 * their "info" block. Its setters come in two kinds. Argument-free or Context-taking setters read
 * the current value from DeviceInfo or GcmRegistrar at call time. The rest store a value the
 * caller supplies. Each value is a snapshot, so a later change on the device shows up only after
 * the setter runs again.
 */
package com.brarilia.common.backend.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.preferences.DeviceInfo;
import com.brarilia.common.gcm.GcmRegistrar;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import static com.brarilia.common.preferences.PackageUtils.firstNonEmpty;

public class DeviceDetails implements GSONModel {

    @SerializedName("registrationId")
    private String registrationId;

    /**
     * Serialized under the key "_checksum", with the leading underscore included.
     */
    @SerializedName("_checksum")
    private String _checksum;

    @SerializedName("versionNo")
    private String versionNo;

    @SerializedName("platform")
    private String platform;

    @SerializedName("locale")
    private String locale;

    @SerializedName("ssid")
    private String ssid;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("productId")
    private String productId;

    /**
     * Long, Integer and Boolean are used rather than primitives, so an unset field stays null
     * instead of defaulting to 0 or false.
     */
    @SerializedName("purchaseTime")
    private Long purchaseTime;

    @SerializedName("purchaseState")
    private Integer purchaseState;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("developerPayload")
    private String developerPayload;

    @SerializedName("price")
    private String price;

    @SerializedName("currency")
    private String currency;

    @SerializedName("runtime")
    private Integer runtime;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("isTest")
    private Boolean isTest;

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("deviceManufacturer")
    private String deviceManufacturer;

    @SerializedName("productAcronym")
    private String productAcronym;

    @SerializedName("subscriptionType")
    private String subscriptionType;

    @SerializedName("devAdmin")
    private String devAdmin;

    @SerializedName("emails")
    private String[] emails;

    @SerializedName("emailBreaches")
    private List<Object> emailBreaches;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("accuracy")
    private String accuracy;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("mobileCountryCode")
    private String mobileCountryCode;

    @SerializedName("mobileNetworkCode")
    private String mobileNetworkCode;

    @SerializedName("locatorType")
    private String locatorType;

    @SerializedName("statusCode")
    private String statusCode;

    @SerializedName("licenseType")
    private String licenseType;

    @SerializedName("storageFreeSpace")
    private String storageFreeSpace;

    public void setRegistrationId() {
        // Reads the singleton's current registration id; if that id is later refreshed, this copy
        // is stale until the method runs again.
        this.registrationId = GcmRegistrar.getInstance().getRegistrationId();
    }

    public void setDeviceModel() {
        // "unknown" is passed to firstNonEmpty as the second candidate. The manufacturer and phone
        // number setters pass the same fallback.
        this.deviceModel = firstNonEmpty(DeviceInfo.getModel(),
                "unknown");
    }

    public void setDeviceManufacturer() {
        this.deviceManufacturer = firstNonEmpty(DeviceInfo.getManufacturer(),
                "unknown");
    }

    public void setPhoneNumber(Context context) {
        this.phoneNumber = firstNonEmpty(DeviceInfo.getPhoneNumber(context), "unknown");
    }

    public void setVersionNo(Context context) {
        // Unlike the model, manufacturer and phone setters, this setter and the OS, locale and
        // SSID setters store the DeviceInfo result with no fallback.
        this.versionNo = DeviceInfo.getVersionString(context);
    }

    public void setOsVersion() {
        this.osVersion = DeviceInfo.getOsVersion();
    }

    public void setLocale(Context context) {
        // Builds a fresh DeviceInfo around the context on each call; setSsid does the same.
        this.locale = new DeviceInfo(context).getLocale();
    }

    public void setPlatform() {
        // A fixed value, independent of any device state.
        this.platform = "android";
    }

    public void setSsid(Context context) {
        this.ssid = new DeviceInfo(context).getNetworkName();
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseTime(long purchaseTime) {
        // The primitive argument is boxed, so after this call the field is never null;
        // setPurchaseState and setRuntime behave the same way.
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * Takes a Boolean, so passing null clears the flag. It fills the JSON key "isTest".
     */
    public void setTest(Boolean isTest) {
        this.isTest = isTest;
    }
}
