// Stand-in for Facebook Audience Network's AdChoicesView in this build: an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdChoicesView extends RelativeLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        // The arguments are ignored, and no AdChoices icon is shown.
        super(context);
    }
}
