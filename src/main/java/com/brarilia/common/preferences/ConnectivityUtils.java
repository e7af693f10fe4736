/*
 * Reports whether the active network is connected, using the system connectivity service.
 */
package com.brarilia.common.preferences;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
                return ((activeNet != null) && activeNet.isConnected());
            }
        }

        // A null context or an absent connectivity service falls through to here, so an unknown
        // state counts as connected.
        return true;
    }
}
