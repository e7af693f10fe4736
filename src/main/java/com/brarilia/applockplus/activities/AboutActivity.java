/*
 * Shows the About screen with the installed app version and three share buttons. Each button
 * shares a message built from a string resource that embeds the store URL, through Facebook,
 * Twitter or Google Plus.
 */
package com.brarilia.applockplus.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.common.dialogs.SocialShare;

public class AboutActivity extends BaseEventActivity implements View.OnClickListener {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // Reads this app's own package info; if the lookup fails the exception is swallowed
            // and the version text keeps its layout default.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textView = (TextView) findViewById(R.id.tv_version);
            textView.setText(getString(R.string.version, pinfo.versionName, pinfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
        }

        findViewById(R.id.image_facebook).setOnClickListener(this);
        findViewById(R.id.image_google_plus).setOnClickListener(this);
        findViewById(R.id.image_twitter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_facebook:
                // Facebook and Google Plus share the same share_fb_gp text; Twitter uses its own
                // share_twitter string.
                FacebookConnectActivity.launchShare(this, getString(R.string.app_title), getString(R.string.share_fb_gp, getString(R.string.play_url)));
                break;
            case R.id.image_twitter:
                SocialShare.TWITTER.share(this, getString(R.string.share_twitter, getString(R.string.play_url)));
                break;
            case R.id.image_google_plus:
                SocialShare.GOOGLE_PLUS.share(this, getString(R.string.share_fb_gp, getString(R.string.play_url)));
                break;
        }
    }
}
