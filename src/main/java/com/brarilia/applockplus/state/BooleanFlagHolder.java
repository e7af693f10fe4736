package com.brarilia.applockplus.state;

/**
 * Simple wrapper for a boolean value.
 */

public class BooleanFlagHolder {

    /**
     * Public and mutable, so any code holding the object can change it.
     */
    public boolean enabled;

    public BooleanFlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
