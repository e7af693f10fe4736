// Stand-in for GooglePlayServicesUtil in this build: the stand-ins in stubs/ play the part of Google Play
// services, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
