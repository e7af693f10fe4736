/*
 * Base resource with id, type, attributes and relationships mapped by Gson; the protected fields
 * let License read attributes and relationships directly.
 */
package com.brarilia.common.licensing.models.jsonapi;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Resource implements GSONModel {

    @SerializedName("id")
    protected String id;

    @SerializedName("type")
    protected String type;

    @SerializedName("attributes")
    protected LicenseAttributes attributes;

    @SerializedName("relationships")
    protected Relationships relationships;

    public String getId() {
        return id;
    }
}
