/*
 * Shows either the bundle price with a buy button, or a warning that the license is already owned
 * by a masked email address. The host activity must implement AuthView, and each button forwards
 * to one of its methods. showLicenseState must run after the views are bound, and it alone sets
 * the email that the login button passes on.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.utils.EmailMasker;
import com.brarilia.common.licensing.models.billing.SkuDetails;

public class UpgradeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = UpgradeFragment.class.getSimpleName();
    private AuthView callback;

    /**
     * priceContainer and warningContainer are shown one at a time according to ownership.
     */
    private View priceContainer, moreButton;
    private View warningContainer;
    private TextView buyBundleButton;
    private ProgressBar loadingBar;
    private TextView priceText;
    private TextView warningText, loginButton;

    /**
     * Stays null until showLicenseState takes the owned branch; the login button forwards whatever
     * it holds.
     */
    private String maskedEmail;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without AuthView fails on attach with a message naming the missing interface.
            callback = (AuthView) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement the "
                    + AuthView.class.getSimpleName() + " interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        priceContainer = view.findViewById(R.id.price_container);
        warningContainer = view.findViewById(R.id.warning_container);

        buyBundleButton = (TextView) view.findViewById(R.id.buy_bundle_button);
        buyBundleButton.setOnClickListener(this);

        moreButton = view.findViewById(R.id.more);
        moreButton.setOnClickListener(this);

        loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        priceText = (TextView) view.findViewById(R.id.price_bundle);
        warningText = (TextView)view.findViewById(R.id.warning_text);
        loginButton = (TextView)view.findViewById(R.id.go_to_login_button);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buy_bundle_button: {
                callback.showLoading();
                break;
            }
            case R.id.more: {
                callback.onFacebookSignIn();
                break;
            }
            case R.id.go_to_login_button: {
                // Passes the masked email stored by showLicenseState on to the host.
                callback.showPasswordError(maskedEmail);
                break;
            }
            case R.id.debug_clear_purchases: {
                callback.onGoogleSignIn();
                break;
            }
        }
    }

    public void showLicenseState(SkuDetails bundleDetails, boolean alreadyOwned, String email) {
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout.
        loadingBar.setVisibility(View.INVISIBLE);
        if (!alreadyOwned) {
            warningContainer.setVisibility(View.GONE);
            priceContainer.setVisibility(View.VISIBLE);
            // bundleDetails is read only in this branch, so the owned branch does not use it.
            priceText.setText(bundleDetails.getPrice());
            priceText.setVisibility(View.VISIBLE);
            buyBundleButton.setEnabled(true);
        } else {
            // Masks the address with the arguments 2 and 1 and keeps the result for the login
            // button.
            maskedEmail = EmailMasker.maskEmail(email ,2 , 1);
            warningContainer.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.GONE);
            warningText.setText(Html.fromHtml(getString(R.string.license_already_own, maskedEmail)));
        }
    }
}
