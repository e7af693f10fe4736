/*
 * Links of a resource to its activation code, app, device and user, each wrapped in a data object;
 * only the app is exposed.
 */
package com.brarilia.common.licensing.models.jsonapi;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Relationships implements GSONModel {

    @SerializedName("activation-code")
    private SingleResource activationCode;

    @SerializedName("app")
    private SingleResource app;

    @SerializedName("device")
    private SingleResource device;

    @SerializedName("user")
    private SingleResource user;

    /**
     * Returns null when the app link or its data is absent.
     */
    public Resource getApp() {
        return app != null ? app.getData() : null;
    }
}
