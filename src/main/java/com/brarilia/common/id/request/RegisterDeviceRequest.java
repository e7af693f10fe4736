/*
 * Builds the JSON body that registers a hardware id with the server.
 */
package com.brarilia.common.id.request;

import com.brarilia.common.GSONModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class RegisterDeviceRequest implements GSONModel {
    private static final String FORMAT = "{\"attributes\":{\"hardware_id\":\"%s\"}}";

    @SuppressWarnings("unused")
    @SerializedName("data")
    private JsonElement mData;

    /**
     * Serialized as {"data":{"attributes":{"hardware_id":...}}}, with hardwareId placed into the
     * template by String.format.
     */
    public RegisterDeviceRequest(String hardwareId) {
        // Parsing the template into a JsonObject makes Gson write data as a nested object rather
        // than as an escaped string.
        mData = new Gson().fromJson(String.format(FORMAT, hardwareId), JsonObject.class);
    }
}
