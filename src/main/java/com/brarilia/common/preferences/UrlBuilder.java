/*
 * Fills the UrlFormatter string resource with, in order, the app name, the device language code
 * and the domain.
 */
package com.brarilia.common.preferences;

import android.content.Context;

import com.brarilia.common.R;

public class UrlBuilder {

    public static String buildUrl(Context context, String appName, String domain) {
        return String.format(context.getString(R.string.UrlFormatter), appName, DeviceInfo.getLanguageCode(context), domain);
    }
}
