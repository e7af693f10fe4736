// A small working replacement of Google Cloud Messaging's PeriodicTask in this build: a task run every
// period seconds (see GcmNetworkManager).
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long period;

    private PeriodicTask(Builder b) {
        super(b.service, b.tag);
        period = b.period;
    }

    public long getPeriod() {
        return period;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long period;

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

        /** Seconds. */
        public Builder setPeriod(long periodInSeconds) {
            period = periodInSeconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
