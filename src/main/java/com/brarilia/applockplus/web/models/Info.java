/*
 * Shared info block. SyncPayload fills only apps and UpdateRegKeyRequest fills only gcmRegId, so
 * in each request the other field stays null.
 */
package com.brarilia.applockplus.web.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Info implements GSONModel {
    @SerializedName("registrationId")
    protected String gcmRegId;

    @SerializedName("apps")
    protected List<AppInfoBackendModel> apps;

    public void setApps(List<AppInfoBackendModel> value) {
        apps = value;
    }

    public void setGcmRegId(String value) {
        gcmRegId = value;
    }
}
