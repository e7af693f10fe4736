/*
 * Gson model with one account field, serialized under a key equal to the field name; it is set
 * once in the constructor and only read afterwards.
 */
package com.brarilia.applockplus.utils;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * What the app puts in a purchase's developer payload: the account that bought it.
 */
public class PurchaseExtraInfo implements GSONModel {
    @SerializedName("brariliaAccount")
    private String brariliaAccount;

    public PurchaseExtraInfo(String brariliaAccount) {
        this.brariliaAccount = brariliaAccount;
    }

    public String getBrariliaAccount() {
        return brariliaAccount;
    }
}
