// A small working replacement of Google Cloud Messaging's PeriodicTask in this build: a task run every
// period seconds (see GcmNetworkManager).
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long period;

    private PeriodicTask(Builder b) {
        super(b);
        period = b.period;
    }

    public long getPeriod() {
        return period;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long period;

        /** Seconds. */
        public Builder setPeriod(long periodInSeconds) {
            period = periodInSeconds;
            return this;
        }

        /**
         * Builds without checking the period, unlike the library, which rejects a task whose
         * period was never set.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
