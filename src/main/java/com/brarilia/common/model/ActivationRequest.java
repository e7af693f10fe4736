/*
 * Registration request whose inherited id carries the given auth value as its token and the api
 * key as its token type.
 */
package com.brarilia.common.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RegistrationModel;

public class ActivationRequest extends RegistrationModel implements GSONModel {
    public ActivationRequest(Context context, String authIdValue, String apiKey) {
        super(context);
        this.id.setToken(authIdValue);
        this.id.setTokenType(apiKey);
    }
}
