/*
 * Gson model of the user record inside DeviceRequest, with image URL and size kept as strings
 * alongside name and email; the image size fields have no getters.
 */
package com.brarilia.common.model;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements GSONModel {
    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("imageHeight")
    private String imageHeight;

    @SerializedName("imageWidth")
    private String imageWidth;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("email")
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEmail() {
        return email;
    }
}
