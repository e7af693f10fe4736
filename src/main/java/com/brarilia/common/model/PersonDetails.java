/*
 * Name and birth date sent with social login requests, built either from a Plus Person or from a
 * Facebook Graph JSON object.
 */
package com.brarilia.common.model;

import com.brarilia.common.GSONModel;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetails implements GSONModel {

    @SerializedName("birthDate")
    private String birthDate;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("language")
    private String language;

    @SerializedName("salutation")
    private String salutation;

    /**
     * salutation holds the gender code as a decimal string, so 1 becomes "1"; getName is
     * dereferenced, so a Person without a name throws.
     */
    public PersonDetails(Person person) {
        birthDate = person.getBirthday();
        firstName = person.getName().getGivenName();
        lastName = person.getName().getFamilyName();
        language = person.getLanguage();
        salutation = Integer.toString(person.getGender());
    }

    /**
     * A missing birthday becomes an empty string through optString, while a missing first_name or
     * last_name throws JSONException; language and salutation stay null.
     */
    public PersonDetails(JSONObject user) throws JSONException {
        birthDate = user.optString("birthday");
        firstName = user.getString("first_name");
        lastName = user.getString("last_name");
    }
}
