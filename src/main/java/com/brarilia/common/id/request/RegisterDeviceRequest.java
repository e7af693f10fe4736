package com.brarilia.common.id.request;

import com.brarilia.common.GSONModel;
import com.google.gson.a.c;
import com.google.gson.d;
import com.google.gson.h;
import com.google.gson.j;

public class RegisterDeviceRequest implements GSONModel {
    private static final String FORMAT = "{\"attributes\":{\"hardware_id\":\"%s\"}}";

    @SuppressWarnings("unused")
    @c(a = "data")
    private h mData;

    /**
     * Serialized as {"data":{"attributes":{"hardware_id":...}}}, with data placed into the
     * template by String.format.
     */
    public RegisterDeviceRequest(String data) {
        mData = new d().a(String.format(FORMAT, data), j.class);
    }
}
