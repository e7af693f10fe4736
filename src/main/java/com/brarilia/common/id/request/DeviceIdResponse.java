package com.brarilia.common.id.request;

import com.brarilia.common.GSONModel;
import com.google.gson.a.c;
import com.google.gson.j;

public class DeviceIdResponse implements GSONModel {

    @SuppressWarnings("unused")
    @c(a = "data")
    private j mData;

    @SuppressWarnings("unused")
    public String getId() {
        // Throws NullPointerException when the response carried no data field.
        return mData.a("id").toString();
    }
}
