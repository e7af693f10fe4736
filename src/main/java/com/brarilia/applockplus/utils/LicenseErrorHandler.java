/*
 * Forces the licensing service to run now with the catalogue's SKU map, using the application
 * instance as its context so that no activity is needed.
 */
package com.brarilia.applockplus.utils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.common.licensing.LicensingService;

/**
 * The licence server holds a licence for the bundle that the app does not know of: the licence
 * check runs again now to bring it in.
 */
public class LicenseErrorHandler {

    public static void handleLicenseError() {
        LicensingService.startForced(ApplockApp.getInstance(), LicensingHelper.getSkuMap(), "aplp0");
    }
}
