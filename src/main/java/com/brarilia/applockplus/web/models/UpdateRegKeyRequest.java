/*
 * Body for updateRegKey. It carries the device language, a RequestParams with uid, device id and
 * app id, and an Info holding only the GCM registration id.
 */
package com.brarilia.applockplus.web.models;

import android.content.Context;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RequestParams;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.DeviceInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Request used for updating GCM key on our backend.
 */
public class UpdateRegKeyRequest implements GSONModel {

    @SerializedName("id")
    private RequestParams id;

    @SerializedName("info")
    private Info info;

    @SerializedName("language")
    private String language;

    public UpdateRegKeyRequest(Context context, String key) {
        language = DeviceInfo.getLanguageCode(context);

        id = new RequestParams();
        id.setUid(DeviceIdentity.getDeviceId(context));
        // Unlike LogoutPayload and SyncPayload, this request sets no uid type and no IMEI.
        id.setDeviceId();
        id.setAppId(AppPrefs.getAppId(context));

        info = new Info();
        // The key is stored as passed, with no null or empty check.
        info.setGcmRegId(key);
    }
}
