package com.brarilia.common.events;

import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserProfile;

/**
 * Event bundling a profile and a subscription; neither argument is checked for null.
 */
public class ConfigState {
    private UserProfile primaryConfig;
    private Subscription secondaryConfig;

    public ConfigState(UserProfile primaryConfig, Subscription secondaryConfig) {
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
    }
}
