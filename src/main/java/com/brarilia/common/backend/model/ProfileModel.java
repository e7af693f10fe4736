/*
 * Builds a lighter request body than RegistrationModel. It holds the language code, an id block
 * with the device uid, the server-assigned device id and the app id, and an info block carrying
 * only the registration id. Everything is gathered once in the constructor, and there are no
 * setters.
 */
package com.brarilia.common.backend.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class ProfileModel implements GSONModel {

    @SerializedName("language")
    private String language;

    @SerializedName("id")
    private RequestParams id;

    @SerializedName("info")
    private DeviceDetails info;

    public ProfileModel(Context context) {
        super();

        this.language = DeviceInfo.getLanguageCode(context);

        RequestParams id = new RequestParams();
        id.setUid(DeviceIdentity.getDeviceId(context));
        id.setDeviceId();
        id.setAppId(AppPrefs.getAppId(context));
        this.id = id;

        DeviceDetails details = new DeviceDetails();
        details.setRegistrationId();
        info = details;
    }

}
