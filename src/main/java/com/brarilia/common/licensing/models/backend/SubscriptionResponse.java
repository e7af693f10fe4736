/*
 * Status response that also carries the subscription Gson reads from the "subscription" key, left
 * null when absent.
 */
package com.brarilia.common.licensing.models.backend;

import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.model.Subscription;
import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse extends StatusResponse {
    @SerializedName("subscription")
    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }
}
