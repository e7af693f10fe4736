/*
 * Logout body holding one RequestParams under "id", filled from device identity and app
 * preferences when the object is constructed.
 */
package com.brarilia.applockplus.web.models;

import android.content.Context;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RequestParams;
import com.brarilia.common.id.DeviceIdentity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Payload for the logout request.
 */
public class LogoutPayload implements GSONModel {
    @SerializedName("id")
    protected RequestParams id = new RequestParams();

    public LogoutPayload(Context context) {
        this.id.setUid(DeviceIdentity.getDeviceId(context));
        this.id.setUidType(context);
        this.id.setImei(context);
        this.id.setAppId(AppPrefs.getAppId(context));
        this.id.setDeviceId();
    }

    @Override
    public String toString() {
        // Returns the JSON a default Gson produces for this object, with the id block under its
        // annotated key "id".
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
