// Stand-in for Crashlytics' CrashlyticsCore in this build: only its Builder, whose settings have no effect.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
