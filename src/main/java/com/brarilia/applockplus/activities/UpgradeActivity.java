/*
 * Purchase screen that hosts one of three upgrade fragments and drives the store purchase flow for
 * them. createIntent picks the fragment through a display-type extra, and onCreate installs it.
 * The base licensing class later delivers the loaded inventory, which refreshFragments pushes into
 * whichever fragment is present. Fragment callbacks start purchases or sign-in steps; a completed
 * purchase goes to LicenseManager with this activity as LicenseCallback, and its onResult or
 * onError finishes the screen and opens UpgradeResultsActivity. billingInfo must be loaded before
 * a purchase completes, and productId, set in onPurchased, is read by onResult.
 */
package com.brarilia.applockplus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.AdFreeUpgradeFragment;
import com.brarilia.applockplus.auth.AuthView;
import com.brarilia.applockplus.auth.UpgradeChoiceFragment;
import com.brarilia.applockplus.auth.UpgradeFeatureFragment;
import com.brarilia.applockplus.auth.UpgradeFragment;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.receivers.DismissNotificationReceiver;
import com.brarilia.applockplus.utils.EmailAccountUtils;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.PurchaseExtraInfo;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.analytics.MixpanelTracker;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.licensing.BaseLicenseActivity;
import com.brarilia.common.licensing.LicenseCallback;
import com.brarilia.common.licensing.LicenseManager;
import com.brarilia.common.licensing.models.billing.BillingResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.preferences.ProgressDialogHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import de.greenrobot.event.EventBus;

public class UpgradeActivity extends BaseLicenseActivity implements AuthView, LicenseCallback {
    public static final String EXTRA_DISPLAY_TYPE = "extra_display_type";
    public static final String EXTRA_FEATURE = "extra_feature";
    public static final String EXTRA_DISMISS_NOTIF = "extra_dismiss_notif";
    public static final String DISPLAY_TYPE_BUNDLE = "display_type_bundle";
    public static final String DISPLAY_TYPE_FEATURE = "display_type_feature";
    public static final String DISPLAY_TYPE_AD_FREE = "display_type_ad_free";
    private ProgressDialogHelper progressDialog;
    private Feature feature;
    private Inventory billingInfo;
    private String licenseKey;
    private String productId;
    /**
     * Mirrors the base class's loading state through setLoadingVisible; while true, showLoading
     * and showEmailError start no second purchase flow.
     */
    private boolean purchaseInProgress = false;

    /**
     * The display type comes from feature: null gives the bundle screen, a feature whose name
     * equals AD_FREE ignoring case gives the ad-free screen, and any other feature gives the
     * single-feature screen. The feature and dismiss id extras are put in every case, but onCreate
     * dismisses a notification only for an id above 0.
     */
    public static Intent createIntent(Context context, Feature feature, int dismissNofId) {
        Intent intent = new Intent(context, UpgradeActivity.class);

        if (feature == null) {
            intent.putExtra(EXTRA_DISPLAY_TYPE, DISPLAY_TYPE_BUNDLE);
        } else if (feature.name().equalsIgnoreCase(Feature.AD_FREE.name())) {
            intent.putExtra(EXTRA_DISPLAY_TYPE, DISPLAY_TYPE_AD_FREE);
        } else {
            intent.putExtra(EXTRA_DISPLAY_TYPE, DISPLAY_TYPE_FEATURE);
        }
        intent.putExtra(EXTRA_FEATURE, feature);
        intent.putExtra(EXTRA_DISMISS_NOTIF, dismissNofId);
        return intent;
    }

    public static void startFromFragment(Fragment fragment, Feature feature, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), feature, 0), requestCode);
    }

    public static void start(Activity activity, Feature feature, int requestCode) {
        Intent intent = createIntent(activity, feature, 0);
        // A requestCode of 0 starts the activity without expecting a result, which is what launch
        // relies on.
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void launch(Activity activity, Feature feature) {
        start(activity, feature, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialogHelper(this);
        // The account email becomes the license key that getDefaultPayload encodes into each
        // purchase payload.
        licenseKey = EmailAccountUtils.getAccountEmail(this);
        Intent intent = getIntent();

        // Requires the display-type extra, which createIntent always sets, because switching on a
        // null String throws NullPointerException. An unrecognised value finishes the activity
        // without adding a fragment.
        switch (intent.getStringExtra(EXTRA_DISPLAY_TYPE)) {
            case DISPLAY_TYPE_BUNDLE:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new UpgradeFragment(), UpgradeFragment.TAG)
                        .commit();
                break;

            case DISPLAY_TYPE_FEATURE:
                // feature is set only for the feature and ad-free screens; refreshFragments reads
                // it only when UpgradeFeatureFragment exists, and only this branch adds that
                // fragment.
                feature = (Feature) intent.getSerializableExtra(EXTRA_FEATURE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                android.R.id.content,
                                UpgradeFeatureFragment.newInstance(feature),
                                UpgradeFeatureFragment.TAG)
                        .commit();
                break;

            case DISPLAY_TYPE_AD_FREE:
                feature = (Feature) intent.getSerializableExtra(EXTRA_FEATURE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                android.R.id.content,
                                AdFreeUpgradeFragment.newInstance(feature),
                                AdFreeUpgradeFragment.logTag)
                        .commit();
                break;

            default:
                finish();
                break;
        }

        if (intent.hasExtra(EXTRA_DISMISS_NOTIF)) {
            int dismissNofId = intent.getIntExtra(EXTRA_DISMISS_NOTIF, 0);
            if (dismissNofId > 0) DismissNotificationReceiver.dismissNotification(this, dismissNofId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingEvents.reportProOfferingShown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause counts as the offer being dismissed, and any progress dialog left over from
        // onPurchased is hidden.
        MixpanelTracker.getInstance().track(TrackingEvents.proOfferingDismissEvent);
        progressDialog.hideProgress();
    }

    @Override
    protected String getDefaultPayload() {
        return LicensingHelper.encodePurchaseExtraInfo(licenseKey);
    }

    @Override
    protected void onInventoryLoaded(Inventory inventory) {
        // A null inventory is ignored, keeping any earlier billingInfo.
        if (inventory != null) {
            billingInfo = inventory;
            refreshFragments();
        }
    }

    @Override
    protected void onPurchased(Purchase purchase) {
        // Stored first because onResult uses it for the success message and tracking.
        productId = purchase.getSku();
        // This activity is the callback, so the server answer arrives in onResult or onError.
        // billingInfo must already hold the inventory, since the SKU details are read from it.
        LicenseManager.processWalletSubscription(this,
                purchase,
                billingInfo.getSkuDetails(purchase.getSku()),
                LicensingHelper.getValueBySku(purchase.getSku()),
                this);
        progressDialog.showProgress(getString(R.string.QueryingInformationFromServer));
        // The license is also recorded locally through LicensingHelper, and a LicenseList refresh
        // event is posted.
        LicensingHelper.addLicense(purchase.getSku(), null);
        postRefreshEvent();
    }

    @Override
    protected void onPurchaseFailed(BillingResult result) {
        // The store did not complete the purchase: shown as a failed purchase.
        onError(0, result.getMessage());
    }

    @Override
    protected void setLoadingVisible(boolean inProgress) {
        // Called by the base licensing class; the flag gates new purchase flows in showLoading and
        // showEmailError.
        purchaseInProgress = inProgress;
    }

    @Override
    protected Collection<String> getProductIds() {
        // The three SKUs whose details refreshFragments and showFailure later read from
        // billingInfo.
        return Arrays.asList(LicensingHelper.getGeolockSku(),
                LicensingHelper.getScheduleLockSku(),
                LicensingHelper.getBundleSku());
    }

    @Override
    public void onResult(boolean success) {
        // setResult comes before finish() so the caller receives it. The results screen still
        // starts because finish() only takes effect after this callback returns.
        progressDialog.hideProgress();
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
        // On success the message names the feature title for productId, as stored in onPurchased.
        UpgradeResultsActivity.start(this, success, success ? getString(R.string.license_buy_success, LicensingHelper.getFeatureTitle(this, productId)) : getString(R.string.license_buy_error));
        TrackingEvents.reportUpgradeProSuccess(productId);
    }

    @Override
    public void onError(int errCode, String errMessage) {
        progressDialog.hideProgress();
        // Every error is reported as a cancel and opens the failure screen with the generic error
        // text, whatever errCode is.
        setResult(Activity.RESULT_CANCELED);
        finish();
        UpgradeResultsActivity.start(this, false, getString(R.string.license_buy_error));
        TrackingEvents.reportUpgradeProFail(errMessage);
    }

    @Override
    public void showLoading() {
        // Buys the bundle SKU: unlockPlayStore runs before the flow is launched, and the click is
        // tracked with the same SKU.
        if (!purchaseInProgress) {
            LockedAppManager.unlockPlayStore();
            launchPurchaseFlow(LicensingHelper.getBundleSku());
            TrackingEvents.reportUpgradeProClick(LicensingHelper.getBundleSku());
        }
    }

    @Override
    public void showEmailError(String sku) {
        // Same steps as showLoading, but for the SKU the fragment passes in.
        if (!purchaseInProgress) {
            LockedAppManager.unlockPlayStore();
            launchPurchaseFlow(sku);
            TrackingEvents.reportUpgradeProClick(sku);
        }
    }

    @Override
    public void onFacebookSignIn() {
        // Added to the back stack, so Back returns to the fragment shown before this one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new UpgradeChoiceFragment(), UpgradeChoiceFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showPasswordError(String sku) {
        // Request code 115 is matched in onActivityResult, which refreshes the fragments on
        // RESULT_OK.
        SetupActivity.startForLogin(this, sku, 115);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 115 && resultCode == RESULT_OK) {
            refreshFragments();
        }
        // Every result, including 115, is still passed on to the base class afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGoogleSignIn() {
        // Consumes every purchase in the loaded inventory; before any inventory arrives it does
        // nothing.
        if (billingInfo != null) {
            consumePurchases(billingInfo.getPurchases());
        }
    }

    @Override
    public void showFailure(String fragmentTag) {
        // Acts only for the UpgradeChoiceFragment tag with inventory loaded, filling that fragment
        // with the schedule-lock and geolock details and purchases.
        if (billingInfo != null &&
                fragmentTag.equals(UpgradeChoiceFragment.TAG)) {
            ((UpgradeChoiceFragment) getSupportFragmentManager()
                    .findFragmentByTag(UpgradeChoiceFragment.TAG))
                    .showPrices(
                            billingInfo.getSkuDetails(LicensingHelper.getScheduleLockSku()),
                            billingInfo.getPurchase(LicensingHelper.getScheduleLockSku()),
                            billingInfo.getSkuDetails(LicensingHelper.getGeolockSku()),
                            billingInfo.getPurchase(LicensingHelper.getGeolockSku()));
        }
    }

    private void postRefreshEvent() {
        // The null payload matches the event UpgradeResultsActivity posts after a success.
        EventBus.getDefault().post(new LicenseList(null));
    }

    /**
     * Returns the account stored in the first purchase payload that differs from the stored user's
     * email, or an empty string when none does. Payloads that fail to decode are skipped. Example:
     * payload accounts A and B with current user A return B.
     */
    private String findOtherPurchasedName(Inventory inventoryResponse) {
        String other_name = "";
        List<Purchase> allPurchases = inventoryResponse.getPurchases();
        UserAvatar currentUser = UserAvatar.loadStored();

        for (Purchase purchase : allPurchases) {
            PurchaseExtraInfo extraInfo = LicensingHelper.decodePurchaseExtraInfo(purchase.getDeveloperPayload());
            if (extraInfo == null)
                continue;

            if (!extraInfo.getBrariliaAccount().equals(currentUser.getEmail())) {
                other_name = extraInfo.getBrariliaAccount();
                break;
            }
        }
        return other_name;
    }

    /**
     * Updates only fragments currently attached under their tags, so it does nothing before
     * inventory loads, and each display type updates just its own fragment.
     */
    private void refreshFragments() {
        if (billingInfo != null) {
            String purchased_by_name = findOtherPurchasedName(billingInfo);
            // A non-empty name from findOtherPurchasedName means some purchase carries a different
            // account.
            boolean purchased_by_other = !TextUtils.isEmpty(purchased_by_name);

            UpgradeFragment upgradeFragment = (UpgradeFragment) getSupportFragmentManager().findFragmentByTag(UpgradeFragment.TAG);
            if (upgradeFragment != null)
                upgradeFragment.showLicenseState(
                        billingInfo.getSkuDetails(LicensingHelper.getBundleSku()),
                        purchased_by_other,
                        purchased_by_name);

            UpgradeFeatureFragment featureFragment = (UpgradeFeatureFragment) getSupportFragmentManager().findFragmentByTag(UpgradeFeatureFragment.TAG);
            if (featureFragment != null) {
                // Passes the price of the shown feature's SKU, whether the other single feature is
                // owned, and the bundle price. For GEO_LOCK that is the geolock details, then true
                // if a schedule-lock purchase exists, then the bundle price.
                featureFragment.showPrices(
                        feature.equals(Feature.GEO_LOCK) ? billingInfo.getSkuDetails(LicensingHelper.getGeolockSku()) : billingInfo.getSkuDetails(LicensingHelper.getScheduleLockSku()),
                        (feature.equals(Feature.GEO_LOCK) ? billingInfo.getPurchase(LicensingHelper.getScheduleLockSku()) : billingInfo.getPurchase(LicensingHelper.getGeolockSku())) != null,
                        billingInfo.getSkuDetails(LicensingHelper.getBundleSku()).getPrice());
            }

            AdFreeUpgradeFragment adFreeFragment = (AdFreeUpgradeFragment) getSupportFragmentManager().findFragmentByTag(AdFreeUpgradeFragment.logTag);
            if (adFreeFragment != null)
                adFreeFragment.showPrice(billingInfo.getSkuDetails(LicensingHelper.getBundleSku()));
        }
    }
}
