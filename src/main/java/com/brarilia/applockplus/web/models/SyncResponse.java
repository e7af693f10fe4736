/*
 * Sync reply: the status fields inherited from StatusResponse, plus the list under "apps", which
 * getApps hands back without copying.
 */
package com.brarilia.applockplus.web.models;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.certs.StatusResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response of the app locker status synchronization.
 */
public class SyncResponse extends StatusResponse implements GSONModel {

    @SerializedName("apps")
    List<AppInfoBackendModel> apps;

    public List<AppInfoBackendModel> getApps() {
        return apps;
    }
}
