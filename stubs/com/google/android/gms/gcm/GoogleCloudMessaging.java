// A small working replacement of GoogleCloudMessaging in this build: unregister drops the tokens that
// InstanceID handed out, so the next registration gets a new one.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Gives a new object on every call, unlike the library, which hands out one shared
        // instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public void unregister() throws IOException {
        InstanceID.getInstance(context).deleteInstanceID();
    }
}
