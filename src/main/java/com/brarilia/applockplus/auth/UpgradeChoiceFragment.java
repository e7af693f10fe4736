/*
 * Displays two purchasable options side by side and forwards a tap on either buy button to the
 * hosting activity, which must implement AuthView. onAttach keeps the activity as the listener,
 * onCreateView inflates the layout and caches its views, and showPrices fills them once price and
 * ownership data are known. Each option either shows its price and enables its button, or is
 * removed if a purchase for it already exists. The SKU is stored as the button's tag, and onClick
 * reads it back from the tapped view, so no extra field is needed.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;

/**
 * Fragment which shows upgrade choices to the user.
 */
public class UpgradeChoiceFragment extends Fragment implements View.OnClickListener {
    /**
     * Also handed to the listener in onStart to identify this screen.
     */
    public static final String TAG = UpgradeChoiceFragment.class.getSimpleName();

    private AuthView listener;
    private TextView buyFeatureButton;
    private TextView buyFeature2Button;
    private TextView priceFeature;
    private TextView price2Feature;
    private ProgressBar priceLoadingBar;
    private ProgressBar price2LoadingBar;
    private View feature1Container;
    private View orContainer;
    private View feature2Container;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The failed cast is rethrown with a message naming the required interface, so a host
        // without AuthView fails when the fragment attaches, not on the first callback.
        try {
            listener = (AuthView) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString()
                    + " must implement the " + AuthView.class.getSimpleName() + " interface");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts and reports this screen's TAG to the listener.
        listener.showFailure(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upgrade_choice, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        feature1Container = root.findViewById(R.id.feature1_container);
        orContainer = root.findViewById(R.id.or_container);
        feature2Container = root.findViewById(R.id.feature2_container);
        priceFeature = (TextView) root.findViewById(R.id.price_feature);
        price2Feature = (TextView) root.findViewById(R.id.price2_feature);
        buyFeatureButton = (TextView) root.findViewById(R.id.buy_feature_button);
        buyFeature2Button = (TextView) root.findViewById(R.id.buy_feature2_button);
        priceLoadingBar = (ProgressBar) root.findViewById(R.id.price_loading_bar);
        price2LoadingBar = (ProgressBar) root.findViewById(R.id.price2_loading_bar);

        root.findViewById(R.id.buy_feature_button).setOnClickListener(this);
        root.findViewById(R.id.buy_feature2_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag is the SKU string that showPrices set on whichever buy button was tapped.
        listener.showEmailError(v.getTag().toString());
    }

    public void showPrices(SkuDetails skuFeature,
                           Purchase purchaseFeature,
                           SkuDetails skuFeature2,
                           Purchase purchaseFeature2) {
        // A null purchase means the first option is not owned yet, so its price is shown and its
        // button becomes usable; skuFeature is only read in this case.
        if (purchaseFeature == null) {
            priceFeature.setText(skuFeature.getPrice());
            priceLoadingBar.setVisibility(View.INVISIBLE);
            priceFeature.setVisibility(View.VISIBLE);
            buyFeatureButton.setTag(skuFeature.getSku());
            buyFeatureButton.setEnabled(true);
        } else {
            // Once either option is owned, the "or" separator is hidden as well, since the two
            // choices no longer both appear.
            feature1Container.setVisibility(View.GONE);
            orContainer.setVisibility(View.GONE);
        }

        if (purchaseFeature2 == null) {
            price2Feature.setText(skuFeature2.getPrice());
            price2LoadingBar.setVisibility(View.INVISIBLE);
            price2Feature.setVisibility(View.VISIBLE);
            buyFeature2Button.setTag(skuFeature2.getSku());
            buyFeature2Button.setEnabled(true);
        } else {
            feature2Container.setVisibility(View.GONE);
            orContainer.setVisibility(View.GONE);
        }
    }
}
