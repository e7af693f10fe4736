/*
 * Sync body that pairs the device RequestParams under "id" with an Info under "info" whose apps
 * list is the caller's list.
 */
package com.brarilia.applockplus.web.models;

import android.content.Context;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RequestParams;
import com.brarilia.common.id.DeviceIdentity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload for synchronizing the app locker status of the given applications.
 */
public class SyncPayload implements GSONModel {
    @SerializedName("id")
    protected RequestParams id = new RequestParams();

    @SerializedName("info")
    protected Info info;

    public SyncPayload(Context context, List<AppInfoBackendModel> apps) {
        // Makes the same five RequestParams calls, in the same order, as LogoutPayload.
        id.setUid(DeviceIdentity.getDeviceId(context));
        id.setUidType(context);
        id.setImei(context);
        id.setAppId(AppPrefs.getAppId(context));
        id.setDeviceId();

        info = new Info();
        // apps is stored by reference, not copied, so a caller that changes the list before the
        // request is serialized changes this payload.
        info.setApps(apps);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
