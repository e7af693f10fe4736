/*
 * Decodes a Base64 install referrer of the form token&email. It stores the e-mail, and the token
 * when no utm_source is present, then posts ReferrerUpdatedEvent. A successful parse is reported
 * through TrackingEvents as managed-done.
 */
package com.brarilia.applockplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.state.ReferrerUpdatedEvent;
import com.brarilia.applockplus.utils.TrackingEvents;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("referrer")) {

            if (handleReferrer(context, intent.getStringExtra("referrer"))) {
                TrackingEvents.reportManagedDone();
            }
        }
    }

    public static boolean handleReferrer(Context context, String referrer) {
        boolean result = true;
        try {
            byte[] decodedBytes = Base64.decode(referrer, Base64.DEFAULT);
            String value = new String(decodedBytes, "UTF-8");

            if (value.contains("&")) {
                // -1 keeps a trailing empty e-mail, which the check below refuses
                String[] values = value.split("&", -1);
                String token = values[0];
                String email = values[1];

                if (TextUtils.isEmpty(email)) {
                    throw new IllegalArgumentException();
                }
                AppPrefs.setReferrerEmail(context, email);

                //only take the token when the referrer has no utm_source
                if (!value.contains("utm_source")) {

                    if (token.contains("-")) {
                        // Only the text before the first dash is kept as the referrer.
                        token = token.split("-")[0];
                        AppPrefs.setReferrer(context, token);
                    } else {
                        AppPrefs.setReferrer(context, token);
                    }
                }
                // Posted whenever an e-mail was stored, even when utm_source caused the token to
                // be skipped.
                EventBus.getDefault().post(new ReferrerUpdatedEvent());
            }
        } catch (IllegalArgumentException e) {
            result = false;
        } catch (UnsupportedEncodingException e) {
            result = false;
        }

        return result;
    }
}
