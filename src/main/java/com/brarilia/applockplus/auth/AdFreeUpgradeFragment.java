/*
 * Shows an upgrade offer screen whose price is filled in later by the host activity. The host must
 * implement AuthView. onAttach casts the host, and onCreateView binds the views with the loading
 * bar visible. Once the host has the store details, it calls showPrice, which swaps the bar for
 * the price text and enables both buttons; that call needs the views, so it can only come after
 * onCreateView. "No thanks" finishes the activity, while upgrade only asks the host to show
 * loading and leaves the purchase to it.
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
import com.brarilia.applockplus.data.Feature;
import com.brarilia.common.licensing.models.billing.SkuDetails;

public class AdFreeUpgradeFragment extends Fragment implements View.OnClickListener {
    public static final String logTag = AdFreeUpgradeFragment.class.getSimpleName();

    private TextView upgradeButton;
    private TextView noThanksButton;
    private TextView priceView;
    private ProgressBar loadingBar;
    private AuthView listener;

    public static AdFreeUpgradeFragment newInstance(Feature feature) {
        AdFreeUpgradeFragment fragment = new AdFreeUpgradeFragment();
        Bundle bundle = new Bundle();
        // The feature is stored in the arguments bundle under "extra_feature" so it survives when
        // the system re-creates the fragment.
        bundle.putSerializable("extra_feature", feature);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is checked at attach time, so a host missing the interface is reported with
            // its own name in the message.
            listener = (AuthView) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement the " + AuthView.class.getSimpleName()
                    + " interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ad_free_fragment_upgrade, container, false);
        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View rootView) {
        priceView = (TextView) rootView.findViewById(R.id.ad_free_price);
        noThanksButton = (TextView) rootView.findViewById(R.id.no_thanks_button);
        noThanksButton.setOnClickListener(this);

        upgradeButton = (TextView) rootView.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.no_ads_price_loading_bar);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_thanks_button:
                getActivity().finish();
                break;
            case R.id.upgrade_button:
                listener.showLoading();
                break;
        }
    }

    public void showPrice(SkuDetails skuDetails) {
        priceView.setText(skuDetails.getPrice());
        priceView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);

        upgradeButton.setEnabled(true);
        noThanksButton.setEnabled(true);
    }
}
