/*
 * Turns a login response into stored state, events and a callback. A DeviceRequest reply goes to
 * handleResponse, where a failed status becomes an error. A successful one stores the operation,
 * server device id, and anonymous and registered flags, saves an avatar and may fetch its picture.
 * Transport errors arrive in onErrorResponse. Each outcome first reaches the weakly held callback,
 * if there is one, and is then posted on the default EventBus, as ProtectionInfo for errors or
 * ConfigState for success.
 */
package com.brarilia.common.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.ErrorUtils;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.events.ConfigState;
import com.brarilia.common.events.ProfileUpdatedEvent;
import com.brarilia.common.events.ProtectionInfo;
import com.brarilia.common.gcm.GcmRegistrar;
import com.brarilia.common.model.DeviceRequest;
import com.brarilia.common.model.Subscription;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.model.UserProfile;
import com.brarilia.common.storage.CommonSettings;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 *
 * General auth response handler.
 * 1. Checks if response.status is in success state.
 * 2. Check anonymous account type and toggle it in shared preferences.
 *
 */
public class AuthResponseHandler implements Response.ErrorListener, Response.Listener<DeviceRequest> {

    private static final String TAG = AuthResponseHandler.class.getSimpleName();

    private Context context;
    private WeakReference<AuthCallback> callbackRef;

    public AuthResponseHandler(Context context) {
        // Keeps the application context rather than the caller's, so a pending request does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The callback is held weakly, so callers must keep their own reference or results are
     * silently dropped once it is collected. Without a callback, only the EventBus posts happen.
     */
    public AuthResponseHandler(Context context, AuthCallback callback) {
        this(context);

        if (callback != null) {
            callbackRef = new WeakReference<>(callback);
        }
    }

    @Override
    public void onResponse(DeviceRequest response) {
        handleResponse(response);
    }

    public void handleResponse(DeviceRequest response) {
        if (!response.isSuccess()) {
            // Example: status code 403 with status "denied" gives the message "[403] denied".
            String errorMessage = String.format("[%d] %s", response.getStatusCode(), response.getStatus());

            if (callbackRef != null) {
                AuthCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onError(response.getStatusCode(), errorMessage);
                }
            }

            EventBus.getDefault().post(new ProtectionInfo(response.getStatusCode(), errorMessage));
        }
        else {
            // The operation is stored on every successful response, before the device id and user
            // are looked at.
            AppPrefs.setOperation(context, response.getOperation());

            String deviceId = response.getDeviceId();
            // GCM registration starts only once a non-empty server device id has been stored.
            if (!TextUtils.isEmpty(deviceId)) {
                CommonSettings.setRegisteredServerDeviceId(deviceId);
                GcmRegistrar.getInstance().register(context, null);
            }

            final UserProfile user = response.getUser();

            // Example: a user whose email is "" counts as anonymous, the same as a response with
            // no user at all.
            boolean isAnonymousUser = (user == null) || (user.getEmail() == null) || TextUtils.isEmpty(user.getEmail());
            AppPrefs.setAnonymousUser(context, isAnonymousUser);

	        /*
             * For a registered account start fetching the user avatar async.
	         */
            if (!isAnonymousUser) {
                // This flag is only ever set to true here; an anonymous response leaves it as it
                // was.
                AppPrefs.setRegistered(context, true);

	            /*
                 * Persist profile object offline.
	             * Create initials avatar instantly.
	             */
                final UserAvatar avatar = new UserAvatar();
                avatar.setFirstName(user.getFirstName())
                        .setLastName(user.getLastName())
                        .setEmail(user.getEmail());
                avatar.generateInitialsAvatar(context);
                // Saved before any picture arrives, so the initials version is kept even if the
                // image request fails or is never made.
                avatar.save();

                String imgUrl = user.getImageUrl();
                if (!TextUtils.isEmpty(imgUrl)) {
                    // The listener captures this same avatar object and saves it again with the
                    // picture added.
                    Response.Listener<Bitmap> imageListener = new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if (bitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value of 100 is ignored and the
                                // whole bitmap is kept.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                avatar.setPicture(stream.toByteArray());
                                avatar.save();

                                // ProfileUpdatedEvent is posted only for a non-null bitmap, after
                                // the picture has been saved.
                                EventBus.getDefault().post(new ProfileUpdatedEvent());
                            }
                        }
                    };
                    // Zero max width and height mean no downscaling, and RGB_565 drops alpha. With
                    // a null error listener, a failed download is ignored and the initials avatar
                    // stays.
                    ImageRequest req = new ImageRequest(imgUrl, imageListener,
                            0, 0, null, Bitmap.Config.RGB_565, null);
                    SingletonRequestQueue.getInstance(context).add(req);
                }
            }

            final Subscription subscription = response.getSubscription();

            // On both success and failure, the callback runs before the EventBus post. user is null
            // when the response carried none.
            if (callbackRef != null) {
                AuthCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onSuccess(user, subscription);
                }
            }

            EventBus.getDefault().post(new ConfigState(user, subscription));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Transport failures post the same ProtectionInfo type as failed statuses, so event
        // listeners handle both alike. The status code and message come from ErrorUtils.
        int statusCode = ErrorUtils.getStatusCode(error);
        String message = ErrorUtils.getErrorMessage(error);

        if (callbackRef != null) {
            AuthCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onError(statusCode, message);
            }
        }

        EventBus.getDefault().post(new ProtectionInfo(statusCode, message));
    }
}
