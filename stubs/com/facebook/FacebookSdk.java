// Stand-in for the Facebook SDK in this build: nothing to initialise, as nothing is sent to Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
