/*
 * Request for signing in with a Facebook account, adding the email, the Facebook token and id, and
 * PersonDetails built from the Graph user object to the RegistrationModel base, sent under the
 * short keys ft and fbi.
 */
package com.brarilia.common.model;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.model.RegistrationModel;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends RegistrationModel implements GSONModel {
    @SerializedName("email")
    private String email;

    @SerializedName("ft")
    private String facebookToken;

    @SerializedName("fbi")
    private String facebookId;

    @SerializedName("details")
    private PersonDetails details;

    /**
     * Throws JSONException when the user object lacks id, first_name or last_name, since getString
     * requires them; birthday may be absent.
     */
    public FacebookLoginRequest(Context context, String facebookToken, String email, JSONObject facebookUser) throws JSONException {
        super(context);
        this.facebookToken = facebookToken;
        this.facebookId = facebookUser.getString("id");
        this.email = email;
        this.details = new PersonDetails(facebookUser);
    }
}
