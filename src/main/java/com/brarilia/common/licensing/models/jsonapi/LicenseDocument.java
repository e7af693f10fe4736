/*
 * Top-level Gson wrapper whose data key holds one License; toString returns null, not a string,
 * when no data was read.
 */
package com.brarilia.common.licensing.models.jsonapi;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class LicenseDocument implements GSONModel {
    @SerializedName("data")
    private License data;

    public License getData() {
        return data;
    }

    @Override
    public String toString() {
        return data == null ? null : data.toString();
    }
}
