/*
 * Tests the upgrade screen, which shows store prices for a bundle and for single features, and
 * what happens after a purchase. Before each test the remote configuration is fetched and the main
 * looper idled, so the product catalogue is in place before any screen opens. open builds the
 * screen for one feature, or for none, and waits until the bundle price is visible, which shows
 * the prices have loaded. Tests then read the price texts, click buy buttons and check the results
 * screen and the licence state.
 */
package com.brarilia.applockplus.activities;

import static com.brarilia.applockplus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.tracking.RemoteConfigHelper;
import com.brarilia.common.storage.CommonSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void catalogue() {
        // as ActivityMain does on start: the products come from the remote configuration
        new RemoteConfigHelper().fetchRemoteConfig();
        // Runs the callbacks the fetch posted, so the catalogue is in place before the activity is
        // built.
        ShadowLooper.idleMainLooper();
    }

    static String text(UpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    UpgradeActivity open(Feature feature) throws Exception {
        final UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class,
                UpgradeActivity.createIntent(app, feature, 0)).setup().get();
        // The bundle price becoming visible is the sign that the prices have loaded; waitFor
        // blocks until then.
        waitFor(() -> activity.findViewById(R.id.price_bundle).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void drawerShowsTheBundleAndMoreShowsTheFeaturesWithTheStorePrices() throws Exception {
        // A null feature gives the general offer, with the bundle first and single features behind
        // "more".
        UpgradeActivity activity = open(null);
        assertEquals("US$2.99", text(activity, R.id.price_bundle));

        activity.findViewById(R.id.more).performClick();
        // Idling applies what the "more" click posted, so the feature prices are showing before
        // they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("US$2.99", text(activity, R.id.price_feature));
        assertEquals("US$2.99", text(activity, R.id.price2_feature));
        // Each feature's buy button carries the SKU it buys as its tag.
        assertEquals(LicensingHelper.getGeolockSku(), activity.findViewById(R.id.buy_feature2_button).getTag());
    }

    @Test
    public void aPaidFeatureShowsItsOwnOfferAndTheBundle() throws Exception {
        UpgradeActivity activity = open(Feature.GEO_LOCK);
        assertEquals("Unlock Geo lock", text(activity, R.id.title));
        assertEquals("US$2.99", text(activity, R.id.price_feature));
    }

    @Test
    public void aPurchaseTheStoreDoesNotCompleteEndsOnTheResultsScreenAndGrantsNothing() throws Exception {
        UpgradeActivity activity = open(null);
        // The purchase does not complete here, so the screen finishes and hands over to the
        // results screen.
        activity.findViewById(R.id.buy_bundle_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeResultsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        UpgradeResultsActivity results = Robolectric.buildActivity(UpgradeResultsActivity.class, next).setup().get();
        assertEquals("Sorry", ((TextView) results.findViewById(R.id.title)).getText().toString());
        assertEquals("The purchase did not go through.", ((TextView) results.findViewById(R.id.desc)).getText().toString());

        // A purchase that did not complete records no licence, so the install stays unpaid and geo
        // lock stays locked.
        assertTrue(CommonSettings.getLicenses().isEmpty());
        assertFalse(LicensingHelper.isPaid());
        assertFalse(LicensingHelper.checkFeature(Feature.GEO_LOCK));
    }
}
