/*
 * Runs the auth input screen and reports to the host activity, cast to UserInputListener on
 * attach, when the screen shows, when input changes or is submitted, when the link is chosen and
 * when the user cancels. Numpad buttons and the soft keyboard both edit the same EditText, so
 * every change passes through one TextWatcher; setPasswordMode switches between the two. A native
 * ad banner is requested when the view is created, then shown or hidden on each resume, license
 * event and Mixpanel tweak update, using close times and counts kept in preferences. EventBus
 * registration spans onStart to onStop, and the tweak listener spans onResume to onPause.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.UpgradeActivity;
import com.brarilia.applockplus.ads.NativeAdPresenter;
import com.brarilia.applockplus.data.Feature;
import com.brarilia.applockplus.eventbus.MixpanelTracker;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.receivers.DismissNotificationReceiver;
import com.brarilia.applockplus.utils.LicensingHelper;
import com.brarilia.applockplus.utils.LocationPermissions;
import com.brarilia.common.events.LicenseList;
import com.brarilia.common.preferences.SharedPrefs;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelTweaksUpdatedListener;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Fragment for the auth screen: shows the on-screen numpad or the keyboard input, and the ads banner.
 * The fragment's state is handled with the following methods:
 * {@link #setInputText(String)}, {@link #clearInput()}
 * {@link #setHint(String)}, {@link #clearHint()}
 * {@link #showPlainText()}, {@link #showMaskedText()}
 * These methods work in both numpad and keyboard mode.
 * The appearance is set with {@link #setIconResource(int)}, {@link #setTitle(String, boolean, int)}, {@link #setDescResource(int)}, {@link #setLinkTextResource(int)}
 */
public class UserInputFragment extends Fragment implements View.OnClickListener, OnMixpanelTweaksUpdatedListener {
    private static final String logTag = UserInputFragment.class.getSimpleName();
    private UserInputListener listener;

    /**
     * True while keyboard mode is on; the text watcher uses it to hide the cursor when the field
     * is empty, and the permission result uses it to keep the numpad hidden.
     */
    private boolean passwordMode = false;

    private ImageView iconView;
    private ImageView deleteImage;
    // main auth messages
    private TextView titleView;
    private TextView descView;
    private TextView linkTextView;
    // numpad bits and pieces
    private TableLayout numpadTable;
    private TextView cancelButton;
    // main input field
    private EditText inputField;
    // location warning
    private TextView locationInfoView;
    // ads
    private NativeAdPresenter adsController;
    private View adsBanner;
    private ImageView adCloseButton;

    /**
     * Implemented by the host activity; onLinkSelected receives the link view's tag, which
     * setLinkTextResource sets to the link's string resource id.
     */
    public interface UserInputListener {
        void onScreenShown();

        void onCancelled();

        void onInputChanged(String inputText);

        void onInputSubmitted(String inputText);

        // this method is called when the link text is clicked
        void onLinkSelected(int titleType);
    }

    /**
     * Remote Mixpanel boolean tweak, defaulting to true, that switches the ad banner on or off; it
     * is static, so every instance reads the same value.
     */
    private static Tweak<Boolean> showAdsProperty =
            MixpanelAPI.booleanTweak("Show ads", true);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (UserInputListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + UserInputListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.al_user_input_screen_fragment, container, false);
        bindViews(rootView);

        setupAds();

        return rootView;
    }

    public void showLocationWarning() {
        locationInfoView.setVisibility(View.VISIBLE);
        // With the permission already held, the warning is plain information and clicking it does
        // nothing; without it, clicks go to onClick, which requests the permission through the
        // R.id.info branch.
        if (LocationPermissions.hasLocationPermission(getContext())) {
            locationInfoView.setText(Html.fromHtml(getString(R.string.no_location_geo_lock)));
            locationInfoView.setOnClickListener(null);
        } else {
            locationInfoView.setText(Html.fromHtml(getString(R.string.no_location_permission_geo_lock)));
            locationInfoView.setOnClickListener(this);
        }
    }

    public void hideLocationWarning() {
        locationInfoView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This fires on every start, so returning from another activity reports the screen to the
        // listener again.
        listener.onScreenShown();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ad playback and the tweak listener stop while the fragment is paused; onResume re-adds
        // the listener and loads or shows ads again.
        if (adsController != null) adsController.stop();
        MixpanelTracker.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelTracker.getInstance().addListener(this);
        // Ads are considered only when shouldShowAds passes. A stored "pref_ads_seen" flag hides
        // the banner for this one resume and is then cleared, so the next resume loads ads again.
        // A disabled tweak hides the banner without touching the close counters. When
        // shouldShowAds fails, the banner is left as it was.
        if (shouldShowAds()) {
            if (isAdsTweakEnabled()) {
                if (SharedPrefs.getBoolean(getActivity(), "pref_ads_seen")) {
                    SharedPrefs.removePref(getActivity(), "pref_ads_seen");
                    dismissAds(false);
                } else {
                    loadAds();
                }
            } else {
                dismissAds(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.info) {
            LocationPermissions.requestLocationPermission(this);
        } else if (id == R.id.userinputscreen_delete_image) {
            deleteLastChar();
        } else if (id == R.id.userinputscreen_numpad_enter_image) {
            listener.onInputSubmitted(getInputText());
        } else if (id == R.id.userinputscreen_link_text) {
            // The tag is the int resource id stored by setLinkTextResource, so that call must run
            // before the link can be clicked, because a null tag cannot be unboxed.
            listener.onLinkSelected((int) v.getTag());
        } else if (id == R.id.userinputscreen_numpad_cancel) {
            listener.onCancelled();
        } else if (id == R.id.generic_close_button) {
            // dismissAds runs first because it updates the close counter that
            // showUpgradeNotification then reads.
            dismissAds(true);
            showUpgradeNotification();
        } else {
            // numpadIds is ordered 0 to 9, so the matching index is the digit to append; an id not
            // in the table falls through with no effect.
            for (int i = 0; i < numpadIds.length; i++) {
                if (id == numpadIds[i]) {
                    appendDigit(i);
                }
            }
        }
    }

    /**
     * find all views to modify their state
     */
    private void bindViews(View rootView) {
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        titleView = (TextView) rootView.findViewById(R.id.userinputscreen_title);
        descView = (TextView) rootView.findViewById(R.id.userinputscreen_desc);
        linkTextView = (TextView) rootView.findViewById(R.id.userinputscreen_link_text);
        deleteImage = (ImageView) rootView.findViewById(R.id.userinputscreen_delete_image);
        inputField = (EditText) rootView.findViewById(R.id.userinputscreen_edit_text);
        cancelButton = (TextView) rootView.findViewById(R.id.userinputscreen_numpad_cancel);
        numpadTable = (TableLayout) rootView.findViewById(R.id.userinputscreen_numpad_container);
        locationInfoView = (TextView) rootView.findViewById(R.id.info);
        adsBanner = rootView.findViewById(R.id.ads_banner);
        // The close button is looked up inside the banner view rather than the root.
        adCloseButton = (ImageView) adsBanner.findViewById(R.id.generic_close_button);
        adCloseButton.setOnClickListener(this);


        // select the title so that it can scroll
        titleView.setSelected(true);

        cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);

        cancelButton.setOnClickListener(this);
        linkTextView.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        inputField.addTextChangedListener(textWatcher);
        inputField.setOnEditorActionListener(editorActionListener);
        // The enter key sits inside the numpad table, so it is looked up there.
        numpadTable.findViewById(R.id.userinputscreen_numpad_enter_image).setOnClickListener(this);

        // bind the keypad
        numpadIds = new int[]{R.id.userinputscreen_numpad_0, R.id.userinputscreen_numpad_1, R.id.userinputscreen_numpad_2,
                R.id.userinputscreen_numpad_3, R.id.userinputscreen_numpad_4, R.id.userinputscreen_numpad_5,
                R.id.userinputscreen_numpad_6, R.id.userinputscreen_numpad_7, R.id.userinputscreen_numpad_8,
                R.id.userinputscreen_numpad_9};

        for (int i = 0; i < numpadIds.length; i++) {
            numpadTable.findViewById(numpadIds[i]).setOnClickListener(this);
        }
    }

    // big messages
    public void setIconResource(int iconDrawableId) {
        iconView.setImageResource(iconDrawableId);
    }

    public void setTitleResource(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title, boolean singleLine, int textSizeResource) {
        titleView.setText(title);
        titleView.setSingleLine(singleLine);
        // getDimension returns pixels, and dividing by density turns that back into the dp value,
        // which setTextSize treats as sp; a 20dp dimension at density 2 gives 40 / 2 = 20.
        titleView.setTextSize(getResources().getDimension(textSizeResource) / getResources().getDisplayMetrics().density);
    }

    public void setDescResource(int descId) {
        descView.setVisibility(View.VISIBLE);
        descView.setText(descId);
    }

    public void hideDesc() {
        descView.setVisibility(View.GONE);
    }

    // link
    public void setLinkTextResource(int linkTextResource) {
        // The resource id also serves as the view's tag, so onClick can pass it to onLinkSelected.
        linkTextView.setVisibility(View.VISIBLE);
        linkTextView.setText(linkTextResource);
        linkTextView.setTag(linkTextResource);
    }

    public void hideLinkText() {
        linkTextView.setVisibility(View.GONE);
    }

    // numpad
    /**
     * the ids of views that bind to the numpad input
     * 0-9 in order
     */
    private int[] numpadIds;


    /**
     * input field watcher, notifies the listener of every change.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Every change reaches onInputChanged, including setInputText and clearInput called from
        // code. In keyboard mode the cursor shows only while there is text, so it is hidden at
        // length 0 and shown at length 1.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // input changed? notify whoever cares about it
            listener.onInputChanged(s.toString());

            // show/hide the cursor as required if we're in password mode
            if (passwordMode) {
                inputField.setCursorVisible(s.length() != 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // don't care about this
        }

        @Override
        public void afterTextChanged(Editable s) {
            // don't care about this
        }
    };

    /**
     * Editor action listener to handle the enter event
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Submits on a hardware Enter key event or on the IME Done action; the null check is
        // needed because IME actions often arrive with no KeyEvent. Returning true marks the
        // action as consumed.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isEnterPressed = false;
            boolean enterActionResult = false;

            if (event != null) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    isEnterPressed = true;
                }
            }

            if (isEnterPressed || actionId == EditorInfo.IME_ACTION_DONE) {
                // enter was pressed
                listener.onInputSubmitted(getInputText());

                enterActionResult = true;
            }

            return enterActionResult;
        }
    };

    /**
     * appends the given digit to the user's current input
     *
     * @param digit the digit (0-9) to append.
     */
    private void appendDigit(int digit) {
        // append always adds at the end of the text, wherever the cursor is.
        inputField.append(Integer.toString(digit));
    }

    private void deleteLastChar() {
        Editable text = inputField.getText();
        int length = text.length();
        // On empty input nothing happens; deleting from the field's own Editable still fires the
        // text watcher.
        if (length > 0) {
            text.delete(length - 1, length);
        }
    }

    private String getInputText() {
        return inputField.getText().toString();
    }

    // text field utils
    public void setInputText(String newInput) {
        inputField.setText(newInput);
    }

    public void setMaxLength(int length) {
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void clearInput() {
        setInputText("");
    }

    public void setHint(String newHint) {
        inputField.setHint(newHint);
    }

    public void clearHint() {
        setHint("");
    }

    public void showPlainText() {
        // Moving the selection to the end after swapping the transformation keeps the cursor after
        // the last character.
        inputField.setTransformationMethod(null);
        inputField.setSelection(inputField.length());
    }

    public void showMaskedText() {
        inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        inputField.setSelection(inputField.length());
    }

    public void setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * turns keyboard mode on/off
     *
     * @param enable = true > keyboard is on
     *               = false > keyboard is off, numpad is showing
     */
    public void setPasswordMode(boolean enable) {
        // toggle backspace view and edit visibility based on the mode
        passwordMode = enable;
        // Keyboard mode gives the field a visible-password type and focus, and hides the numpad
        // and delete image. Numpad mode makes the field unfocusable with a number type, so only
        // the numpad buttons edit it. Both paths end with masked text.
        if (enable) {
            deleteImage.setVisibility(View.GONE);
            inputField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            inputField.setFocusable(true);
            inputField.setFocusableInTouchMode(true);
            inputField.requestFocus();
            // make sure to hide the numpad before starting the keyboard.
            // this makes sure we skip seeing the numpad hiding
            numpadTable.setVisibility(View.INVISIBLE);
            // The field was focused just before, because showSoftInput acts on the focused view.
            toggleKeyboard(true);
        } else {
            deleteImage.setVisibility(View.VISIBLE);
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setFocusable(false);
            inputField.setFocusableInTouchMode(false);
            inputField.setCursorVisible(false);
            numpadTable.setVisibility(View.GONE);
            numpadTable.setVisibility(View.VISIBLE);
        }

        showMaskedText();
    }

    /**
     * toggles the keyboard
     *
     * @param enable true shows the soft keyboard, false hides it
     */
    public void toggleKeyboard(boolean enable) {
        InputMethodManager inputMethodManager
                = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (enable) {
            inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
            // The window's soft input mode keeps the keyboard requested beyond this single
            // showSoftInput call.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; a denial or a different request code leaves the
        // text and numpad unchanged.
        if (requestCode == LocationPermissions.REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationInfoView.setText(R.string.location_permission_granted);
            // keyboard mode keeps the numpad hidden
            if (!passwordMode) {
                numpadTable.setVisibility(View.VISIBLE);
            }
        }
    }

    /******************* ADS ********************/

    private void setupAds() {
        FragmentActivity activity = getActivity();
        adsController = new NativeAdPresenter(activity);
        // The ad is requested as soon as the view is created, before onResume checks
        // shouldShowAds.
        adsController.loadAd(activity, adsBanner);
    }

    private void loadAds() {
        // adsController is set in setupAds, so this guard matters only if the call comes before
        // onCreateView.
        if (adsController == null)
            return;

        if (!adsController.isAdLoaded()) {
            // Resetting the close timestamp to 0 before a new load means the 24-hour check in
            // adsAllowed passes afterwards.
            SharedPrefs.putLong(getActivity(), "pref_ads_closed", 0L);
            // load fb ads
            try {
                adsController.start();
            } catch (IllegalStateException e) {
                // If starting fails with IllegalStateException, the banner is hidden but keeps its
                // layout space.
                adsBanner.setVisibility(View.INVISIBLE);
            }
        } else {
            adsController.showAd();
        }
    }

    private void showUpgradeNotification() {
        int noClose = SharedPrefs.getInt(getActivity(), "pref_ads_closed_no");
        // The notification is posted only when dismissAds has just left the counter at 1. With the
        // 4-to-1 wrap, counts 2, 3 and 4 do nothing, and the next close, which stores 1, posts it.
        if (noClose == 1) {
            FragmentActivity activity = getActivity();
            // The same notification id goes to notify and to the dismiss action's intent, so the
            // dismiss action carries this notification's id; the content tap and the upgrade
            // action share one one-shot PendingIntent.
            PendingIntent mainIntent =
                    PendingIntent.getActivity(activity, 421,
                            UpgradeActivity.createIntent(activity, Feature.AD_FREE,
                                    3311),
                            PendingIntent.FLAG_ONE_SHOT);
            String content = getResources().getString(R.string.notification_close_ads_content);

            Notification notify = new NotificationCompat.Builder(activity)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(getResources().getString(R.string.notification_close_ads_tile))
                    .setContentText(content)
                    .setContentIntent(mainIntent)
                    .addAction(R.drawable.ic_clear_white_24dp, getString(R.string.dismiss_label),
                            DismissNotificationReceiver.createDismissPendingIntent(activity, 3311))
                    .addAction(R.drawable.ic_grade_white_24dp, getString(R.string.license_upgrade), mainIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(content))
                    .build();
            NotificationManagerCompat.from(activity)
                    .notify(3311, notify);
        }
    }

    private void dismissAds(boolean close) {
        if (adsBanner != null) {
            // INVISIBLE rather than GONE, so the banner keeps its space in the layout.
            adsBanner.setVisibility(View.INVISIBLE);
            if (close) {
                // This timestamp starts the 24-hour quiet period that adsAllowed checks.
                SharedPrefs.putLong(getActivity(), "pref_ads_closed", System.currentTimeMillis());
                int noClose = SharedPrefs.getInt(getActivity(), "pref_ads_closed_no");
                // The count cycles from 1 to 4: a stored 4 becomes 1, and any other value goes up
                // by one.
                if (noClose == 4) {
                    noClose = 1;
                } else {
                    noClose++;
                }
                SharedPrefs.putInt(getActivity(), "pref_ads_closed_no", noClose); // number of times ad was closed
            }
        }
    }

    /**
     * Ads need a completed setup, no managed state and a pass from adsAllowed.
     */
    private boolean shouldShowAds() {
        //do not show ads if not setup
        if (!AppPrefs.isSetupComplete(getActivity())) {
            return false;
        }
        // no ads in managed state
        return !ManagedState.isManagedState() && adsAllowed();
    }

    private boolean adsAllowed() {
        boolean scheduledLock = LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK);
        boolean geoLock = LicensingHelper.checkFeature(Feature.GEO_LOCK);
        boolean isPaid = LicensingHelper.isPaid();

        // If the ad was closed 23 hours ago, the difference is 82800000 ms, which is not above
        // 86400000, so no ads show; a stored 0 passes.
        long now = System.currentTimeMillis();
        long lastClose = SharedPrefs.getLongWithDefault(getActivity(), "pref_ads_closed", 0L);
        // do not show if user paid or has access to both scheduled lock and geolock
        // do not show if user has closed an ad in the past 24 hours
        return !isPaid && !(scheduledLock && geoLock) && now - lastClose > 86400000L;
    }

    // check license list when changes to adjust ads
    public void onEventMainThread(LicenseList licenseList) {
        // EventBus delivers this on the main thread while the fragment is registered, between
        // onStart and onStop.
        if (isAdsTweakEnabled()) {
            refreshAds();
        } else {
            dismissAds(false);
        }
    }

    /**
     * This can only hide the banner, when the user has paid or holds both scheduled lock and geo
     * lock; it never shows ads again.
     */
    private void refreshAds() {
        boolean scheduledLock = LicensingHelper.checkFeature(Feature.SCHEDULED_LOCK);
        boolean geoLock = LicensingHelper.checkFeature(Feature.GEO_LOCK);
        boolean isPaid = LicensingHelper.isPaid();
        if (isPaid || (geoLock && scheduledLock)) {
            dismissAds(false);
        }
    }

    private boolean isAdsTweakEnabled() {
        return showAdsProperty.get();
    }

    @Override
    public synchronized void onMixpanelTweakUpdated(Set<String> updatedTweaksName) {
        // Called on Mixpanel tweak updates while the listener is added between onResume and
        // onPause; synchronized, so overlapping updates run one at a time on this fragment.
        if (isAdsTweakEnabled()) {
            refreshAds();
        } else {
            dismissAds(false);
        }
    }
}
