/*
 * Gson model for a subscription state read from the backend.
 */
package com.brarilia.common.model;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Subscription implements GSONModel {
    @SerializedName("type")
    private String type;

    @SerializedName("status")
    private Integer status;

    @SerializedName("enabled")
    private Boolean enabled;

    @SerializedName("hadBundledAndroid")
    private Boolean hadBundledAndroid;

    @SerializedName("expireDate")
    private String expireDate;

    public boolean isEnabled() {
        // A missing enabled value in the JSON counts as disabled instead of failing on unboxing.
        return enabled == null ? false : enabled.booleanValue();
    }
}
