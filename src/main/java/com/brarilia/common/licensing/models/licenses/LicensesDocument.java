/*
 * Gson reads the JSON API top-level "data" array into License entries. When the field is absent,
 * getLicenses returns a new empty list, so callers can iterate without a null check. Otherwise it
 * returns the parsed list itself, not a copy.
 */
package com.brarilia.common.licensing.models.licenses;

import com.brarilia.common.GSONModel;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence server's list of licences (JSON API, under "data").
 */
public class LicensesDocument implements GSONModel {
    @SerializedName("data")
    private List<License> data;

    /**
     * A document without data holds no licence.
     */
    public List<License> getLicenses() {
        return data == null ? new ArrayList<License>() : data;
    }
}
