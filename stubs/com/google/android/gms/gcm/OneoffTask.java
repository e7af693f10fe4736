// A small working replacement of Google Cloud Messaging's OneoffTask in this build: a task run once,
// when its execution window opens (see GcmNetworkManager).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long windowStart;

    private OneoffTask(Builder b) {
        super(b);
        windowStart = b.windowStart;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStart;

        /** Seconds from now; the task runs when the window opens. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            // The window end is dropped in this stub, whereas the library keeps both bounds.
            windowStart = windowStartDelaySeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
