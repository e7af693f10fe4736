/*
 * Wraps a relationship's data object holding one Resource, which may be null.
 */
package com.brarilia.common.licensing.models.jsonapi;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class SingleResource implements GSONModel {
    @SerializedName("data")
    private Resource data;

    public Resource getData() {
        return data;
    }
}
