/*
 * Runs as a scheduled GCM task that starts a license check, blocks up to one minute for its
 * callback, and turns the outcome into a task result. The two callbacks set the denied or errored
 * flag and release the latch, and onRunTask reads those flags only after waiting. Check errors are
 * retried while a counter in shared preferences stays above zero.
 */
package com.brarilia.applockplus.services;

import android.content.Context;

import com.brarilia.applockplus.utils.LicenseErrorHandler;
import com.brarilia.common.licensing.LicenseCheckListener;
import com.brarilia.common.preferences.SharedPrefs;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReactivateTrialService extends GcmTaskService implements LicenseCheckListener {
    private static final String TAG = ReactivateTrialService.class.getSimpleName();

    private CountDownLatch latch;
    private boolean errored = false;
    private boolean denied = false;

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Created before the check starts, so the callback counts down this run's latch.
        latch = new CountDownLatch(1);

        com.brarilia.common.licensing.LicenseChecker.checkLicense(getApplicationContext(), "albl0", this);

        try {
            // The timeout's result is ignored, so a check that never calls back falls through to
            // the flag tests.
            latch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException ie) {
            // 1 is the GcmTaskService reschedule result, 2 is failure and 0 is success.
            return 1;
        }

        if (denied)
            return 2;

        // on a check error, retry while the stored retry counter allows it
        final int retries = SharedPrefs.getIntWithDefault(getApplicationContext(), "prefs_trial_reactivation_retries", 0);
        // With the counter at 3, an error stores 2 and reschedules; at 0 the task ends with
        // success instead.
        if (errored && retries > 0) {
            Context applicationContext = getApplicationContext();
            SharedPrefs.putInt(applicationContext, "prefs_trial_reactivation_retries", retries - 1);
            return 1;
        }

        return 0;
    }

    @Override
    public void onLicenseChecked(final String tag, com.brarilia.common.backend.models.LicenseResponse content) {
        if (content == null || !content.isSuccess())
            denied = true;
        else if (content.getLicenseType() != 0)
            LicenseErrorHandler.handleLicenseError();
        else
            denied = true;

        // Counted down in every branch so onRunTask stops waiting.
        latch.countDown();
    }

    @Override
    public void onLicenseCheckFailed(int error, final String tag) {
        // onRunTask turns this into a reschedule only while retries remain.
        errored = true;
        latch.countDown();
    }
}
