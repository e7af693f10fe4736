/*
 * Request for signing in with a Google account, pairing the email and OAuth token with the
 * person's id and PersonDetails, sent under the keys gpi and gpt next to the RegistrationModel
 * fields.
 */
package com.brarilia.common.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RegistrationModel;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.annotations.SerializedName;

public class GoogleLoginRequest extends RegistrationModel implements GSONModel {
    @SerializedName("email")
    private String email;

    @SerializedName("gpi")
    private String googleId;

    @SerializedName("gpt")
    private String googleToken;

    @SerializedName("details")
    private PersonDetails details;

    /**
     * user is dereferenced here and in PersonDetails, so it must not be null.
     */
    public GoogleLoginRequest(Context context, String email, String googleToken, Person user) {
        super(context);
        this.email = email;
        this.googleId = user.getId();
        this.googleToken = googleToken;
        this.details = new PersonDetails(user);
    }
}
