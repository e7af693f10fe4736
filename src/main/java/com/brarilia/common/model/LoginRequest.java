/*
 * Login or registration request that stores the auth type and value in the inherited id through
 * setEmailAndPassword and sends withLogin as a boolean flag.
 */
package com.brarilia.common.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RegistrationModel;
import com.google.gson.annotations.SerializedName;

public class LoginRequest extends RegistrationModel implements GSONModel {
    @SerializedName("withLogin")
    private Boolean withLogin;

    public LoginRequest(Context context, String authIdType, String authIdValue, boolean withLogin) {
        super(context);
        this.withLogin = withLogin;
        this.id.setEmailAndPassword(authIdType, authIdValue);
    }
}
