/*
 * Loads a Facebook Audience Network native ad and shows it inside a container view that the caller
 * supplies. loadAd must run first, since nativeAd and adView stay null until it does. Then start
 * requests the ad, and the listener callbacks decide whether the container is filled and shown or
 * hidden. stop unregisters the container from the ad. The context and the container are held
 * through weak references, so they can be collected while this presenter still exists.
 */
package com.brarilia.applockplus.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.common.preferences.SharedPrefs;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NativeAdPresenter implements AdListener {
    private final static String TAG = NativeAdPresenter.class.getSimpleName();

    /**
     * Because this is a weak reference, showAd and hideAd do nothing once the container view has
     * been collected.
     */
    private WeakReference<Context> contextRef;
    private NativeAd nativeAd;
    private WeakReference<View> adView;

    public NativeAdPresenter(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onError(Ad ad, AdError error) {
        hideAd();
    }


    /**
     * Shows the ad only when the callback reports the ad this presenter created. A null ad hides
     * the container; an older ad's late callback leaves it as it is.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (ad != null && ad == nativeAd) {
            showAd();
        } else if (ad == null) {
            hideAd();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // A click is recorded under "pref_ads_seen", but only while the context can still be
        // reached.
        if (contextRef != null && contextRef.get() != null) {
            SharedPrefs.putBoolean(contextRef.get(), "pref_ads_seen", true);
        }
    }

    /**
     * Replaces any earlier ad, which is destroyed, and container. Callbacks from an older ad are
     * then ignored by the identity check above.
     */
    public void loadAd(Context context, View adContainer) {
        if (adContainer == null) {
            throw new IllegalArgumentException("No layout container provided!");
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(context, "YOUR_FB_PLACEMENT_ID");
        nativeAd.setAdListener(this);
        adView = new WeakReference<>(adContainer);
        // The stored context is replaced, so later clicks and the AdChoices view use the context
        // passed here.
        this.contextRef = new WeakReference<>(context);
    }

    public void start(){
        nativeAd.loadAd();
    }

    public void stop(){
        nativeAd.unregisterView();
    }

    public void showAd() {
        View rootView = adView.get();
        if (rootView == null) {
            return;
        }

        String adTitle = nativeAd.getAdTitle();
        NativeAd.Image adIcon = nativeAd.getAdIcon();
        String adCallToAction = nativeAd.getAdCallToAction();

        // The title, icon and call to action are all required. If any of them is missing, the
        // container turns INVISIBLE instead of being filled.
        if (adTitle != null && adIcon != null && adCallToAction != null) {
            String adSubtitle = nativeAd.getAdSubtitle();
            // A missing subtitle is shown as empty text, so the subtitle view never keeps text
            // from an earlier ad.
            if (adSubtitle == null) {
                adSubtitle = "";
            }
            TextView nativeAdTitle = (TextView) rootView.findViewById(R.id.generic_ad_title);
            TextView nativeAdBody = (TextView) rootView.findViewById(R.id.generic_ad_subtitle);
            TextView nativeAdCallToAction = (TextView) rootView.findViewById(R.id.generic_ad_ctabutton);
            ImageView nativeAdIcon = (ImageView) rootView.findViewById(R.id.generic_ad_image);

            nativeAdTitle.setText(adTitle);
            nativeAdBody.setText(adSubtitle);
            nativeAdBody.setSelected(true);
            nativeAdCallToAction.setText(adCallToAction);
            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

            List<View> clickableViews = new ArrayList<>();
            // Only the call-to-action view is registered as clickable, not the whole container.
            clickableViews.add(nativeAdCallToAction);

            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.adchoices_viewholder);
            if (viewGroup != null && contextRef != null) {
                Context context = contextRef.get();
                // The empty-child check stops a repeated showAd call from adding a second
                // AdChoices view.
                if (context != null && viewGroup.getChildCount() == 0) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, false);
                    viewGroup.addView(adChoicesView);
                }
            }
            rootView.setVisibility(View.VISIBLE);
            nativeAd.registerViewForInteraction(rootView, clickableViews);

        } else {
            // INVISIBLE keeps the container's layout space, while hideAd uses GONE and removes it.
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideAd() {
        View rootView = adView.get();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public boolean isAdLoaded() {
        return nativeAd.isAdLoaded();
    }
}
