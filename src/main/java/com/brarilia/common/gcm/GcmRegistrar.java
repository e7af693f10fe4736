/*
 * Keeps a single GCM registration token for the process and tells waiting listeners once a
 * registration ends. register queues the listener and, unless a registration is under way, reports
 * success at once, starts GcmRegistrationService, or unregisters first when the app version
 * changed. The service calls back into onRegistrationSuccess or handleRegistrationError, and the
 * latter schedules retries through AlarmManager for SERVICE_NOT_AVAILABLE while attempts remain.
 * The registering flag, attempt count and backoff are shared by these paths and reset after
 * success or a final failure.
 */
package com.brarilia.common.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.preferences.StoreUtils;
import com.brarilia.common.storage.CommonSettings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

public class GcmRegistrar {
    public static final String TAG = GcmRegistrar.class.getSimpleName();
    private static GcmRegistrar instance;

    /**
     * The in-memory token; an empty or null value means not registered.
     */
    private String registrationId;
    /**
     * This drops by one on each service start and each scheduled retry. Starting at 5, it allows
     * the first start plus four retries before SERVICE_NOT_AVAILABLE is reported to listeners.
     */
    private int remainingAttempts = 5;
    private final ArrayList<RegistrationListener> listeners = new ArrayList<RegistrationListener>();
    /**
     * This is the delay before the next retry and doubles after each one is scheduled: 3000, 6000,
     * 12000 and 24000 ms for the four retries.
     */
    private long backoffMillis = 3000;

    /**
     * The flag is set when the service is started and cleared by every outcome of
     * handleRegistrationError or onRegistrationSuccess, including after a retry is scheduled.
     * While it is true, register only queues listeners.
     */
    public boolean registering;

    private GcmRegistrar() {
        registrationId = loadStoredToken();
        registering = false;
    }

    public static GcmRegistrar getInstance() {
        if (instance == null) {
            instance = new GcmRegistrar();
        }
        return instance;
    }

    public synchronized void register(Context context, RegistrationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }

        // A listener added while a registration is running still hears its outcome, because
        // notifyListeners walks the whole list.
        if (registering) {
            return;
        }

        // The application context is used so the service start and any later alarm rely on the
        // app-wide context rather than the caller's.
        context = context.getApplicationContext();

        // If the check passes and a token exists, listeners are told at once. If the check fails
        // (the app was updated) and a token exists, the token is dropped and fetched again through
        // unregister.
        if (isAppVersionUnchanged(context)) {
            if (isRegistered()) {
                notifyListeners(null);
            } else {
                startRegistrationService(context);
            }

        } else {
            if (isRegistered()) {
                unregister(context);
            } else {
                startRegistrationService(context);
            }
        }
    }

    private void startRegistrationService(Context context) {
        context.startService(new Intent(context, GcmRegistrationService.class));
        registering = true;
        // This start counts against the attempt budget, which only success or a final failure
        // restores.
        remainingAttempts--;
    }

    private void scheduleRetry(Context context) {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new retry
        // replaces any alarm still pending rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 2586423, new Intent(context, GcmRegistrationService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time now plus the backoff, waking the device if
        // needed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backoffMillis, pendingIntent);
        backoffMillis *= 2;
        remainingAttempts--;
    }

    public synchronized boolean isRegistered() {
        return !TextUtils.isEmpty(registrationId);
    }

    /**
     * @return false if there is a version code found in the preferences and the current version code it's different
     */
    private boolean isAppVersionUnchanged(Context context) {
        // The check also passes when AppPrefs reports no GCM registration, so that case never
        // takes the unregister path in register.
        return StoreUtils.getVersionCode(context) == AppPrefs.getGcmUpdateLastVersion(context)
                || !AppPrefs.isGcmRegistered(context);
    }

    /**
     * Runs the GCM unregister off the main thread, then clears the token and starts a fresh
     * registration. An IOException leaves the token in place and is handled as a registration
     * error.
     */
    public void unregister(final Context context) {
        if (isRegistered()) {
            AsyncTask<Object, Object, Object> unregisterAsyncTask = new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {
                    return unregisterInBackground(params);
                }

                protected String unregisterInBackground(Object... params) {
                    try {
                        GoogleCloudMessaging.getInstance(context).unregister();
                        // The stored token is cleared before clearRegistration empties the
                        // in-memory one and starts the service again.
                        saveToken("");
                        clearRegistration(context);
                    } catch (IOException e) {
                        handleRegistrationError(context, e.getMessage());
                    }
                    return null;
                }

            };
            // The task runs on AsyncTask's default executor; unregisterInBackground ignores the
            // three null params.
            unregisterAsyncTask.execute(null, null, null);
        }
    }

    public void saveToken(String token) {
        CommonSettings.setGcmId(token);
    }


    public synchronized String getRegistrationId() {
        // fall back to the stored id when none is held in memory
        if (!TextUtils.isEmpty(registrationId)) {
            return registrationId;
        }
        return loadStoredToken();
    }

    private String loadStoredToken() {
        return CommonSettings.getGcmId();
    }

    protected synchronized void handleRegistrationError(Context context, String errorId) {
        // Only SERVICE_NOT_AVAILABLE, compared ignoring case, is retried. Any other error, or
        // running out of attempts, fails all queued listeners and resets the budget and backoff
        // for the next register call.
        if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(errorId) && remainingAttempts > 0) {
            scheduleRetry(context.getApplicationContext());
        } else {
            notifyListeners(errorId);
            registrationId = "";
            remainingAttempts = 5;
            backoffMillis = 3000;
        }
        registering = false;
    }

    protected synchronized void onRegistrationSuccess(Context context, String newRegistrationId) {
        registrationId = newRegistrationId;
        remainingAttempts = 5;
        backoffMillis = 3000;
        // Each listener hears one outcome because notifyListeners empties the list. The version is
        // recorded afterwards.
        notifyListeners(null);
        // Records the app version so isAppVersionUnchanged can detect an app update later.
        AppPrefs.setGcmUpdateLastVersion(context, StoreUtils.getVersionCode(context));
        registering = false;
    }

    private synchronized void clearRegistration(Context context) {
        registrationId = "";
        startRegistrationService(context);
    }

    private void notifyListeners(String error) {
        // Every queued listener gets the same outcome, and an empty error string counts as
        // success.
        if (listeners.size() > 0) {
            for (RegistrationListener listener : listeners) {
                if (TextUtils.isEmpty(error)) {
                    listener.onRegistered();
                } else {
                    listener.onRegistrationFailed(error);
                }
            }
            // Once the list is cleared, a listener must call register again to hear about a later
            // registration.
            listeners.clear();
        }
    }

    public interface RegistrationListener {
        void onRegistered();

        void onRegistrationFailed(String error);
    }
}
