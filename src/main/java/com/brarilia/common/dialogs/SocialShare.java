/*
 * Each constant pairs a network app's package with a web share address. share first aims a
 * plain-text send intent at that package. When no activity can take it, share opens the web
 * address with the text URL-encoded and appended.
 */
package com.brarilia.common.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a text on a social network: through the network's app when it is installed, else through
 * its web share page.
 */
public enum SocialShare {
    TWITTER("com.twitter.android", "https://twitter.com/intent/tweet?text="),
    GOOGLE_PLUS("com.google.android.apps.plus", "https://plus.google.com/share?url=");

    private final String packageName;
    private final String webShareUrl;

    SocialShare(String packageName, String webShareUrl) {
        this.packageName = packageName;
        this.webShareUrl = webShareUrl;
    }

    public void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        // resolveActivity gives null when the app is absent; the text "a b" is then appended as
        // a%20b.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webShareUrl + Uri.encode(text)));
        }
        activity.startActivity(intent);
    }
}
