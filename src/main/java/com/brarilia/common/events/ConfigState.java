/*
 * Pairs a user profile with a subscription, set once in the constructor and kept in private fields
 * with no getters.
 */
package com.brarilia.common.events;

import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserProfile;

public class ConfigState {
    private UserProfile user;
    private Subscription subscription;

    public ConfigState(UserProfile user, Subscription subscription) {
        this.user = user;
        this.subscription = subscription;
    }
}
