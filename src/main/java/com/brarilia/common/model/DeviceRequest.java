/*
 * Gson model for a device record read from the backend, adding a device id, user profile,
 * subscription, operation name and stored registration id to StatusResponse. With getters only and
 * private fields, its values come from deserialization.
 */
package com.brarilia.common.model;

import com.brarilia.common.GSONModel;
import com.brarilia.common.backend.certs.StatusResponse;
import com.google.gson.annotations.SerializedName;

public class DeviceRequest extends StatusResponse implements GSONModel {
    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("user")
    private UserProfile user;

    @SerializedName("subscription")
    private Subscription subscription;

    @SerializedName("operation")
    private String operation;

    @SerializedName("storedRegistrationId")
    private String storedRegistrationId;

    public String getDeviceId() {
        return deviceId;
    }

    public UserProfile getUser() {
        return user;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getOperation() {
        return operation;
    }
}
