/*
 * Gson-mapped license attributes. License reads type and expiration through these accessors, and
 * rewrites expiration and key through the setters.
 */
package com.brarilia.common.licensing.models.jsonapi;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class LicenseAttributes implements GSONModel {

    @SerializedName("devices_limit")
    private int devicesLimit;

    /**
     * Holds either the server's date-only value or, after License.extendToEndOfDay, the full
     * timestamp.
     */
    @SerializedName("expiration_date")
    private String expirationDate;

    @SerializedName("key")
    private String key;

    @SerializedName("runtime")
    private int runtime;

    @SerializedName("runtime_unit")
    private String runtimeUnit;

    @SerializedName("type")
    private String type;


    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
}
