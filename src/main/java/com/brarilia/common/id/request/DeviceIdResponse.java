/*
 * Reads the server's device id from a Gson-parsed body shaped {"data":{"id":...}}; getId throws
 * when data or id is absent.
 */
package com.brarilia.common.id.request;

import com.brarilia.common.GSONModel;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceIdResponse implements GSONModel {

    @SuppressWarnings("unused")
    @SerializedName("data")
    private JsonObject mData;

    @SuppressWarnings("unused")
    public String getId() {
        return mData.get("id").getAsString();
    }
}
