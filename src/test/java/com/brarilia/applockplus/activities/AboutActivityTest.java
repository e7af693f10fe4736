/*
 * Robolectric test of the about screen: it checks the version label, then clicks the two share
 * images in turn and reads each intent they start from the activity's shadow.
 */
package com.brarilia.applockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brarilia.applockplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndSharesThePlayLink() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        activity.findViewById(R.id.image_facebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookConnectActivity.class.getName(), facebook.getComponent().getClassName());
        // The connect screen receives the store link under the "url_extra" key.
        assertEquals(activity.getString(R.string.play_url), facebook.getStringExtra("url_extra"));

        activity.findViewById(R.id.image_twitter).performClick();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        // The link is percent-encoded with Uri.encode because it sits inside the intent's data
        // URI, so the raw string would not match.
        assertTrue(twitter.getDataString().contains(Uri.encode(activity.getString(R.string.play_url))));
    }
}
