// Stand-in for Fabric in this build: with() only logs the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "kit " + kit.getClass().getName());
        }
        // New object each call, unlike Fabric's singleton.
        return new Fabric();
    }
}
