/*
 * Presents one feature for individual purchase next to a bundle that also holds a second feature,
 * and reports buy taps to the hosting AuthView. newInstance stores the chosen Feature in the
 * arguments, and initViews reads it back to fill the primary card and picks the other lock feature
 * for the second card. Prices arrive later through showPrices, which records the SKU in purchaseId
 * before attaching the click listeners, so onClick can rely on purchaseId being set. The bundle
 * section is removed when the feature already comes in a bundle.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.models.billing.SkuDetails;

/**
 * Fragment which shows features a user can get by purchasing bundle or other feature.
 */
public class UpgradeFeatureFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = UpgradeFeatureFragment.class.getSimpleName();

    private AuthView listener;

    private TextView priceFeature;
    private TextView priceBundle;
    private TextView buyFeatureButton;
    private TextView buyBundleButton;
    private ProgressBar priceLoadingBar;
    private ProgressBar bundlePriceLoadingBar;
    private TextView title;
    private View bundleContainer;
    private View plusSignImage;
    private TextView featureTitle;
    private TextView featureDesc;
    private ImageView featureIcon;
    private TextView feature2Title;
    private TextView feature2Desc;
    private ImageView feature2Icon;

    // identifier used to identify the in-app purchase
    private String purchaseId;

    /**
     * Use this factory so initViews finds the Feature under the "extra_feature" key;
     * putSerializable only accepts it because Feature is Serializable.
     */
    public static UpgradeFeatureFragment newInstance(Feature feature) {
        UpgradeFeatureFragment fragment = new UpgradeFeatureFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without AuthView fails here, at attach time, with a message naming the
            // interface.
            listener = (AuthView) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString()
                    + " must implement the " + AuthView.class.getSimpleName() + " interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upgrade_feature, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        title = (TextView) root.findViewById(R.id.title);
        bundleContainer = root.findViewById(R.id.bundle_container);
        plusSignImage = root.findViewById(R.id.plus_sign_image);
        priceFeature = (TextView) root.findViewById(R.id.price_feature);
        priceBundle = (TextView) root.findViewById(R.id.price_bundle);
        buyFeatureButton = (TextView) root.findViewById(R.id.buy_feature_button);
        buyBundleButton = (TextView) root.findViewById(R.id.buy_bundle_button);

        featureTitle = (TextView) root.findViewById(R.id.feature_title);
        featureDesc = (TextView) root.findViewById(R.id.feature_desc);
        featureIcon = (ImageView) root.findViewById(R.id.feature_icon);
        feature2Title = (TextView) root.findViewById(R.id.feature2_title);
        feature2Desc = (TextView) root.findViewById(R.id.feature2_desc);
        feature2Icon = (ImageView) root.findViewById(R.id.feature2_icon);

        priceLoadingBar = (ProgressBar) root.findViewById(R.id.price_loading_bar);
        bundlePriceLoadingBar = (ProgressBar) root.findViewById(R.id.bundle_price_loading_bar);

        Feature primaryFeature = (Feature) getArguments().getSerializable("extra_feature");
        // A missing feature falls back to GEO_LOCK, which in turn makes SCHEDULED_LOCK the
        // secondary feature below.
        if (primaryFeature == null) {
            primaryFeature = Feature.GEO_LOCK;
        }
        String primaryFeatureTitle = getString(primaryFeature.getTitleResId());
        featureTitle.setText(primaryFeatureTitle);
        featureDesc.setText(primaryFeature.getDescResId());
        featureIcon.setImageResource(primaryFeature.getIconResId());

        // The localized feature_title string is used as a format with the primary title
        // substituted, and the result is parsed as HTML so markup in the resource is rendered.
        title.setText(Html.fromHtml(String.format(getString(R.string.feature_title), primaryFeatureTitle)));

        // The second card always shows a different feature: GEO_LOCK pairs with SCHEDULED_LOCK,
        // and any other primary, for example SCHEDULED_LOCK, pairs with GEO_LOCK.
        Feature secondaryFeature = primaryFeature.equals(Feature.GEO_LOCK) ? Feature.SCHEDULED_LOCK : Feature.GEO_LOCK;
        feature2Title.setText(secondaryFeature.getTitleResId());
        feature2Desc.setText(secondaryFeature.getDescResId());
        feature2Icon.setImageResource(secondaryFeature.getIconResId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_feature_button:
                // purchaseId was set in showPrices before this listener was attached.
                listener.showEmailError(purchaseId);
                break;
            case R.id.buy_bundle_button:
                listener.showLoading();
                break;
        }
    }

    public void showPrices(SkuDetails feature, boolean isInBundle, String bundlePrice) {
        // Stored first, because the listeners attached below read it in onClick.
        purchaseId = feature.getSku();
        priceFeature.setText(feature.getPrice());
        priceBundle.setText(bundlePrice);
        bundlePriceLoadingBar.setVisibility(View.INVISIBLE);
        priceLoadingBar.setVisibility(View.INVISIBLE);
        priceFeature.setVisibility(View.VISIBLE);
        priceBundle.setVisibility(View.VISIBLE);

        buyFeatureButton.setEnabled(true);
        // Listeners are attached here rather than in initViews, so taps do not reach onClick until
        // prices have been received.
        buyFeatureButton.setOnClickListener(this);

        // When the feature already comes in a bundle, the bundle offer and the plus sign joining
        // the two cards are removed, and the bundle button never gets a listener.
        if (isInBundle) {
            plusSignImage.setVisibility(View.GONE);
            bundleContainer.setVisibility(View.GONE);
        } else {
            buyBundleButton.setEnabled(true);
            buyBundleButton.setOnClickListener(this);
        }
    }

}
