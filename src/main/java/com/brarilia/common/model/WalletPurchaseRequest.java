/*
 * Registration request for a purchase: the inherited id carries the SKU, purchase token and
 * version, the type is set to walletPurchase and withLogin to false.
 */
package com.brarilia.common.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RegistrationModel;
import com.google.gson.annotations.SerializedName;

public class WalletPurchaseRequest extends RegistrationModel implements GSONModel{
    @SerializedName("type")
    private String type;

    @SerializedName("withLogin")
    private Boolean withLogin;

    public WalletPurchaseRequest(Context context, String sku, String purchaseToken, String version) {
        super(context);
        this.id.setPurchase(sku, purchaseToken, version);
        this.type = "walletPurchase";
        this.withLogin = false;
    }

}
