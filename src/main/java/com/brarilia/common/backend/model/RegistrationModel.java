/*
 * Builds the full registration request body in its constructor, reading every value from the
 * device and the app preferences at construction time. Compared with ProfileModel, info also
 * carries version, platform, phone, network name, locale, OS and hardware fields. The id block
 * adds uid type, serial, IMEI, package name and partner id, but has no server device id.
 */
package com.brarilia.common.backend.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class RegistrationModel implements GSONModel {

    @SerializedName("language")
    protected String language;

    @SerializedName("id")
    protected RequestParams id;

    @SerializedName("info")
    protected DeviceDetails info;

    public RegistrationModel(Context context) {
        super();

        this.language = DeviceInfo.getLanguageCode(context);

        info = new DeviceDetails();
        info.setRegistrationId();
        info.setVersionNo(context);
        info.setPlatform();
        info.setPhoneNumber(context);
        info.setSsid(context);
        info.setLocale(context);
        info.setOsVersion();
        info.setDeviceModel();
        info.setDeviceManufacturer();

        id = new RequestParams();
        id.setUid(DeviceIdentity.getDeviceId(context));
        id.setUidType(context);
        id.setSerial();
        id.setImei(context);
        id.setPackageName(context);
        id.setAppId(AppPrefs.getAppId(context));
        id.setPartnerId(AppPrefs.getPartner(context));
    }

}
