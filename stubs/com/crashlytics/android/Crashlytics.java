// Stand-in for Crashlytics in this build: logs to android.util.Log and sends nothing.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            // The core is dropped, so a core built with disabled(true) turns nothing off here.
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
