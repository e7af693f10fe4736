// A small working replacement of Google Cloud Messaging's OneoffTask in this build: a task run once,
// when its execution window opens (see GcmNetworkManager).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long windowStart;

    private OneoffTask(Builder b) {
        super(b.service, b.tag);
        windowStart = b.windowStart;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStart;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // Network, persistence, update and charging settings have no effect in this build.
        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        /** Seconds from now; the task runs when the window opens. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
