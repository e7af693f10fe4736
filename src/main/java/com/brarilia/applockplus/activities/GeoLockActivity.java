/*
 * Lets the user pick a place and a radius for a location lock on one app or group, then returns
 * the choice as JSON. A fence can arrive as JSON in the intent. Otherwise the place comes from the
 * current-location lookup or from fetchPlaceDetails after a search, and both Places callbacks end
 * in onPlaceResolved, which rebuilds geoLockData, the marker and the circle. The seek bar holds
 * the radius in 50 m steps, resizes the circle as it moves, and is read again when saving. A
 * first-use overlay and tooltip, shown until a stored flag is set, point at the search box and can
 * start the location lookup.
 */
package com.brarilia.applockplus.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilia.applockplus.ActionCallbacks;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.GeoSearchFragment;
import com.brarilia.applockplus.data.GeoFence;
import com.brarilia.applockplus.ui.CustomSeekBar;
import com.brarilia.applockplus.ui.FtuOverlay;
import com.brarilia.applockplus.ui.FtuTooltip;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.applockplus.utils.LocationPermissions;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

/**
 * The activity is the listener for its own views, seek bar, back stack, map and Places client, so
 * all UI and location events come back into these methods.
 */
public class GeoLockActivity extends BaseEventActivity implements
        FragmentManager.OnBackStackChangedListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Also names the back stack entry that showSearchFragment pushes.
     */
    private static String TAG = GeoLockActivity.class.getSimpleName();

    /**
     * The radius is never stored on its own; it is always rebuilt from seek bar progress with
     * these values, e.g. progress 4 gives 4 * 50 + 100 = 300 m.
     */
    private static int MIN_RADIUS_METERS = 100;
    private static int MAX_RADIUS_METERS = 1000;
    private static int RADIUS_STEP_METERS = 50;
    private static int DEFAULT_ZOOM = 14;
    /**
     * Seek bar steps for radii from MIN_RADIUS_METERS up to MAX_RADIUS_METERS: (1000 - 100) / 50 =
     * 18 steps.
     */
    private static int maxProgress = (MAX_RADIUS_METERS - MIN_RADIUS_METERS) / RADIUS_STEP_METERS;
    /**
     * This is in dp, not pixels; createSearchBoxAnimations scales it by screen density.
     */
    private int tooltipOffsetDp = 5;
    /**
     * map marker
     */
    private Marker marker;
    /**
     * circle with current geofence
     */
    private Circle radiusCircle;
    private GeoSearchFragment searchFragment;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    /**
     * dialog that is shown while fetching a location
     */
    private ProgressDialog progressDialog;
    private CustomSeekBar radiusSeekBar;
    /**
     * shows the radius next to the seek bar thumb
     */
    private TextView floatingValueText;
    /**
     * shows the selected searchCardView query
     */
    private TextView searchText;
    /**
     * animates appearance of search query
     */
    private ObjectAnimator showSearchAnimator;
    /**
     * animates hide of search query
     */
    private ObjectAnimator hideSearchAnimator;
    /**
     * Null until a fence comes in through the intent or a place is resolved; the save button does
     * nothing while it is null.
     */
    private GeoFence geoLockData;
    private FtuOverlay ftuOverlay;
    /***
     * wraps the search card view
     */
    private View searchBox;
    private CardView searchCardView;
    private View saveButton;
    private ImageView currentLocationButton;
    /**
     * Positive button on the rationale asks for the permission; any other button closes the
     * screen.
     */
    private View.OnClickListener permissionResultListener;
    /**
     * Set only when the save button shows the rationale, and cleared again in onResume.
     * onRequestPermissionsResult finishes the screen only while it is true.
     */
    private boolean waitingForPermission = false;

    private ResultCallback<PlaceBuffer> placeDetailsCallback =
            new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(PlaceBuffer placeBuffer) {
                    if (placeBuffer.getStatus().isSuccess()) {
                        // A successful lookup by id is taken to hold at least one place, and only
                        // the first is used.
                        onPlaceResolved(placeBuffer.get(0));
                    } else {
                        Toast.makeText(GeoLockActivity.this, R.string.refresh_no_network, Toast.LENGTH_SHORT).show();
                    }
                    // dismiss the dialog on success and on error
                    progressDialog.dismiss();
                    // The buffer is released only after onPlaceResolved has copied what it needs
                    // into a new GeoFence.
                    placeBuffer.release();
                }
            };

    private ResultCallback<PlaceLikelihoodBuffer> locationCallback =
            new ResultCallback<PlaceLikelihoodBuffer>() {
                @Override
                public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
                    if (likelyPlaces.getStatus().isSuccess()) {
                        // Takes the first likelihood entry as the current place.
                        onPlaceResolved(likelyPlaces.get(0).getPlace());
                    } else {
                        Toast.makeText(GeoLockActivity.this, R.string.location_fetch_failed, Toast.LENGTH_SHORT).show();
                    }

                    progressDialog.dismiss();
                    likelyPlaces.release();
                    // Runs after the lookup ends either way, so a first-use tooltip held back
                    // during the lookup can still appear.
                    showFtuIfNeeded();
                }
            };

    /**
     * Order matters here: the passed fence is parsed before initViews, which uses geoLockData to
     * fill the search text and enable saving. The client is built here but connected only in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String geoLockJson = getIntent().getStringExtra(getString(R.string.geo_lock_json_extra));
        if (!TextUtils.isEmpty(geoLockJson)) {
            geoLockData = new Gson().fromJson(geoLockJson, GeoFence.class);
        }

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.Loading));
        // Cancelling the loading dialog with back closes the whole screen rather than just
        // stopping the lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // One instance is reused, so onClick can use isAdded() to tell whether the search is
        // already open.
        searchFragment = new GeoSearchFragment();

        initViews();
    }

    /**
     * animStart is the start offset in pixels. With densityDpi 320 the 5 dp become 320 / 160 * 5 =
     * 10 px, so a toolbar ending at 168 px gives 178 px.
     */
    private void createSearchBoxAnimations() {
        //showing the search box below the toolbar
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Read after layout, since it is called from the search box's layout listener; before
        // layout the toolbar bottom would still be 0.
        float toolbarBottom = findViewById(R.id.toolbar).getBottom();

        float animStart = metrics.densityDpi / 160f * tooltipOffsetDp + toolbarBottom;

        showSearchAnimator =
                ObjectAnimator.ofFloat(searchBox, View.TRANSLATION_Y, new float[]{animStart, 0});
        showSearchAnimator.setDuration(250);
        // Seeking the show animator to 0 and the hide animator to 250 both apply animStart at
        // once. The box rests below the toolbar until the show animation moves it to 0.
        showSearchAnimator.setCurrentPlayTime(0);

        hideSearchAnimator =
                ObjectAnimator.ofFloat(searchBox, View.TRANSLATION_Y, new float[]{0, animStart});
        hideSearchAnimator.setDuration(250);
        hideSearchAnimator.setCurrentPlayTime(250);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so an older save attempt cannot make a later permission result
        // close the screen.
        waitingForPermission = false;
        apiClient.connect();
    }

    /**
     * The dialog is dismissed before disconnecting so it is not left showing while no lookup can
     * finish.
     */
    @Override
    protected void onPause() {
        super.onPause();
        progressDialog.dismiss();
        apiClient.disconnect();
        // While the tooltip is still open, this sends the tracking event that
        // showFtuIfNeeded started timing.
        if (!AppPrefs.isGeolockTooltipClosed(this)) {
            TrackingEvents.trackEvent(TrackingEvents.ftuGeoLockEvent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * Without an entity id the screen closes before any layout is set, so none of the views or
     * listeners below exist in that case.
     */
    private void initViews() {
        String entityId = getIntent().getStringExtra(getString(R.string.entity_id_extra));
        if (entityId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_geo_lock);

        setupToolbar(entityId);
        initSearchBox();
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        radiusSeekBar = (CustomSeekBar) findViewById(R.id.seek_bar_radius);
        radiusSeekBar.setOnSeekBarChangeListener(this);
        radiusSeekBar.setMax(maxProgress);
        floatingValueText = (TextView) findViewById(R.id.tv_floating_value);

        currentLocationButton = (ImageView)findViewById(R.id.current_location_btn);
        currentLocationButton.setOnClickListener(this);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        // an existing geo lock was passed in
        if (geoLockData != null) {
            // Uses the same "name, address" format as onPlaceResolved.
            searchText.setText(geoLockData.name + ", " + geoLockData.address);
            saveButton.setEnabled(true);
        }

        // Set up last; only the rationale dialog uses it, from onClick and
        // checkPermissionAndLocate.
        permissionResultListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_positive) {
                    LocationPermissions.requestLocationPermission(GeoLockActivity.this);
                } else {
                    finish();
                }
            }
        };
    }

    /**
     * Builds the animators lazily in a layout listener, because their offset needs the toolbar's
     * laid-out bottom edge; they are built once, on the first layout.
     */
    private void initSearchBox() {
        searchBox = findViewById(R.id.search_box);

        searchCardView = (CardView) searchBox.findViewById(R.id.search_cardview);
        searchCardView.setOnClickListener(this);

        searchBox.setOnClickListener(this);
        searchText = (TextView) searchBox.findViewById(R.id.tv_search);

        searchBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (showSearchAnimator == null || hideSearchAnimator == null) {
                    createSearchBoxAnimations();
                }
            }
        });
    }

    /**
     * With no color extra the entity id is used as a package name for icon and label. Otherwise it
     * is a group name, shown with a colored initial.
     */
    private void setupToolbar(String entityId) {
        // this extra is optional
        // we use this color to draw the group icon
        int groupColorIndex = getIntent().getIntExtra(getString(R.string.color_extra), -1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // no color means the entity is an app package
        if (groupColorIndex == -1) {
            // If the package is not found, the icon and name are simply left as the layout had
            // them.
            try {
                PackageManager packageManager = getPackageManager();
                ((ImageView) findViewById(R.id.iv_app_icon))
                        .setImageDrawable(packageManager.getApplicationIcon(entityId));
                ((TextView) findViewById(R.id.tv_name)).setText(AppInfoUtils.getAppLabel(this, entityId));
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else {
            findViewById(R.id.iv_app_icon).setVisibility(View.GONE);
            findViewById(R.id.tv_group_icon).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_name)).setText(entityId);

            TextView groupIcon = (TextView)findViewById(R.id.tv_group_icon);
            int[] colors = getResources().getIntArray(R.array.group_colors);
            // Takes the first character, so a group name here must not be empty.
            groupIcon.setText(entityId.substring(0, 1).toUpperCase());
            GradientDrawable drawable = (GradientDrawable) groupIcon.getBackground();
            // The color extra indexes group_colors directly, so it must be within that array; the
            // cast needs the icon's background to be a GradientDrawable.
            drawable.setColor(colors[groupColorIndex]);
        }

        setSupportActionBar(toolbar);

        // Valid only after setSupportActionBar above, which installs the action bar this returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed, so it also sets RESULT_CANCELED.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * With no fence passed in, the current location is fetched only if the tooltip was closed
     * before and the permission is held. Otherwise the tooltip's accept action locates through
     * checkPermissionAndLocate.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (geoLockData == null) {
            // fetch the current location only when the ftu is not shown
            if (AppPrefs.isGeolockTooltipClosed(this)) {
                if (LocationPermissions.hasLocationPermission(this)) {
                    fetchCurrentLocation();
                }
            } else {
                showFtuIfNeeded();
            }
        } else {
            // An existing fence is drawn with the seek bar's starting radius first, then
            // setRadiusProgress moves the bar and the circle is drawn again with the stored
            // radius.
            LatLng latLng = new LatLng(geoLockData.lat, geoLockData.lng);
            showLocationOnMap(latLng, googleMap);
            setRadiusProgress(geoLockData.radius);
            drawRadiusCircle(latLng, googleMap);
            showFtuIfNeeded();
        }
    }

    /**
     * Integer division rounds down to a step: 275 m gives (275 - 100) / 50 = 3, which shows 250 m.
     * ProgressBar keeps values outside 0..18 inside that range.
     */
    private void setRadiusProgress(int radiusMeters) {
        radiusSeekBar.setProgress((radiusMeters-MIN_RADIUS_METERS) / RADIUS_STEP_METERS);
    }

    /**
     * Inverse of setRadiusProgress: progress 18 gives 18 * 50 + 100 = 1000 m, progress 0 gives 100
     * m.
     */
    private int getRadiusMeters() {
        return radiusSeekBar.getProgress() * RADIUS_STEP_METERS + MIN_RADIUS_METERS;
    }

    /**
     * The new fence takes the radius currently on the seek bar. saveAndFinish sets the radius
     * again at save time. The map is centred on the place with a new marker and circle.
     */
    private void onPlaceResolved(Place place) {
        // Marker and circle are removed together, since showLocationOnMap always sets both.
        if (marker != null) {
            marker.remove();
            radiusCircle.remove();
        }

        // Name and address are CharSequence in the Places API and are cast to String for the
        // stored fence.
        geoLockData = new GeoFence(place.getId(), place.getLatLng(), (String) place.getName(),
                (String) place.getAddress(), getRadiusMeters());
        showLocationOnMap(place.getLatLng(), googleMap);
        saveButton.setEnabled(true);
        searchText.setText(geoLockData.name + ", " + geoLockData.address);
    }

    /**
     * The old circle is removed first, so the map keeps only one circle, sized from the current
     * seek bar value.
     */
    private void drawRadiusCircle(LatLng latLng, GoogleMap googleMap) {
        if (radiusCircle != null) {
            radiusCircle.remove();
        }

        radiusCircle = googleMap.addCircle(new CircleOptions()
                .center(latLng)
                .strokeColor(getResources().getColor(R.color.radius_stroke))
                .fillColor(getResources().getColor(R.color.radius_fill))
                .radius(getRadiusMeters())
        );
    }

    /**
     * The camera and marker use the field, so this.googleMap must already be set by onMapReady. A
     * null position leaves the map unchanged.
     */
    private void showLocationOnMap(LatLng latLng, GoogleMap googleMap) {
        if (latLng != null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            marker = this.googleMap.addMarker(markerOptions);
            drawRadiusCircle(latLng, googleMap);
        }
    }

    /**
     * An empty or null id is ignored with no dialog. Otherwise the dialog stays up until
     * placeDetailsCallback dismisses it.
     */
    public void fetchPlaceDetails(String placeId) {
        if (!TextUtils.isEmpty(placeId)) {
            Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(placeDetailsCallback);

            progressDialog.show();
        }
    }

    public void showSearchFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // the search box is animated back when the back stack changes
        manager.addOnBackStackChangedListener(this);
        transaction.replace(R.id.search_fragment_placeholder, searchFragment)
                .addToBackStack(TAG)
                .commit();

        // Runs the commit at once, so searchFragment.isAdded() is already true if the card is
        // tapped again.
        manager.executePendingTransactions();
    }

    /**
     * Needs geoLockData to be non-null, as onClick and onRequestPermissionsResult check before
     * calling. The result JSON uses the same extra key as the input fence.
     */
    private void saveAndFinish() {
        // The radius is read again here because the seek bar may have moved after the place was
        // resolved.
        geoLockData.setRadius(getRadiusMeters());
        Intent returnIntent = new Intent(this, GeoSearchFragment.class);
        returnIntent.putExtra(getString(R.string.geo_lock_json_extra),
                new Gson().toJson(geoLockData, GeoFence.class));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The search card opens the search only while searchFragment.isAdded() is false.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.search_cardview
                && !searchFragment.isAdded()) {
            showSearchAnimator.start();
            showSearchFragment();
        } else if (vId == R.id.btn_save) {
            // With no place chosen yet, tapping save does nothing.
            if (geoLockData != null) {
                if (LocationPermissions.hasLocationPermission(this)) {
                    saveAndFinish();
                } else {
                    // didn't saw the permission explanation but checked never ask again again
                    if (!LocationPermissions.shouldShowRationale(this) &&
                            LocationPermissions.wasPermissionAsked(this)) {
                        Toast.makeText(this, R.string.no_rationale_toast, Toast.LENGTH_LONG).show();
                        // Saves anyway when no permission can be asked for; the toast explains
                        // why.
                        saveAndFinish();
                    } else {
                        LocationPermissions.showLocationRationale(this, permissionResultListener);
                        // Set after the dialog is shown; the permission result then either saves
                        // or closes the screen.
                        waitingForPermission = true;
                    }
                }
            }
        } else if(vId == R.id.current_location_btn){
            checkPermissionAndLocate();
        }
    }

    /**
     * Unlike the save path, this never sets waitingForPermission, so a permission result after it
     * leaves the screen open.
     */
    private void checkPermissionAndLocate() {
        // no need to check for location permission if the network is not available
        if (ConnectivityUtils.isNetworkConnected(this)) {
            if (LocationPermissions.hasLocationPermission(this)) {
                fetchCurrentLocation();
            } else {
                // user checked never ask again
                if (!LocationPermissions.shouldShowRationale(this) &&
                        LocationPermissions.wasPermissionAsked(this)) {
                    Toast.makeText(this, R.string.no_rationale_toast, Toast.LENGTH_LONG).show();
                } else {
                    LocationPermissions.showLocationRationale(this, permissionResultListener);
                }
            }
        } else {
            Toast.makeText(this, R.string.refresh_no_network, Toast.LENGTH_SHORT).show();
        }
    }

    public View getSearchBox() {
        return searchBox;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Connection events are not handled; lookups are started without checking the connection
     * state.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shows the dialog until locationCallback runs. The tooltip path and the location button reach
     * this only through checkPermissionAndLocate.
     */
    private void fetchCurrentLocation() {
        // A null filter asks for current-place likelihoods without limiting place types.
        Places.PlaceDetectionApi.getCurrentPlace(apiClient, null).setResultCallback(locationCallback);

        progressDialog.show();
    }

    /**
     * Before the first circle exists, moving the bar changes only the progress; the circle and the
     * label follow once a place is shown.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // the radius circle might be null
        if (radiusCircle != null) {
            radiusCircle.setRadius(getRadiusMeters());

            // move the floating value with the thumb
            Rect thumbBounds = radiusSeekBar.getSeekBarThumb().getBounds();
            // Puts the label at the thumb's horizontal centre, taken from the thumb's drawable
            // bounds.
            floatingValueText.setX(thumbBounds.centerX());
            floatingValueText.setText(getRadiusMeters() + "m");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The radius label is visible only while the thumb is being dragged.
        floatingValueText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        floatingValueText.setVisibility(View.GONE);
    }

    /**
     * Only a request started from the save button finishes the screen, saving the place once the
     * permission is granted; one started from checkPermissionAndLocate leaves it open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant array are not read; the permission is checked again directly.
        if (waitingForPermission) {
            if (LocationPermissions.hasLocationPermission(this)) {
                saveAndFinish();
            } else {
                finish();
            }
        }
    }

    /**
     * Only when getBackStackEntryCount() is 0: the show animation is seeked back to its start, and the hide
     * animation moves the box from 0 back down.
     */
    @Override
    public void onBackStackChanged() {
        // An empty back stack means the search fragment was popped, which is the only entry
        // showSearchFragment adds.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Rewinds the show animator so its next start begins from the lowered offset again.
            showSearchAnimator.setCurrentPlayTime(0);
            hideSearchAnimator.start();
        }
    }

    private void showFtuIfNeeded() {
        if (!AppPrefs.isGeolockTooltipClosed(this)) {
            // Skips a second start while the overlay is already showing, since onMapReady and
            // locationCallback can both call this.
            if (ftuOverlay == null ||ftuOverlay.getVisibility() != View.VISIBLE) {

                final int defaultRadius = getResources().getDimensionPixelSize(R.dimen.ftu_default_radius);
                // Circles the right end of the search box: with x 0, width 1000 and radius 60 the
                // centre is 0 + 1000 - 60 - 20 = 920 px.
                final int centerX = (int) searchBox.getX() + searchBox.getWidth() - defaultRadius - 20;
                final int centerY = (int) searchBox.getY() + searchBox.getHeight() / 2;

                // The circle position is read from the search box before this delay, but applied
                // to the overlay only when the delayed task runs.
                ftuOverlay = (FtuOverlay) findViewById(R.id.ftu);
                ftuOverlay.setVisibility(View.VISIBLE);

                final Display display = getWindowManager().getDefaultDisplay();
                // display size in pixels
                final Point size = new Point();
                display.getSize(size);

                final ActionCallbacks callbacks = createFtuCallback();

                final FtuOverlay.AnimationEndListener endListener = createFtuTooltipListener(callbacks, size);

                // Runs 300 ms later on the main thread. The tracking event is timed while the
                // overlay shows and sent in dismissFtu or onPause.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ftuOverlay.setCircle(centerX, centerY, defaultRadius);
                        ftuOverlay.startAnimation(endListener);
                        TrackingEvents.timeEvent(TrackingEvents.ftuGeoLockEvent);
                    }
                }, 300);
            }
        }
    }

    /**
     * The tooltip is placed from the circle's final centre and radius, which the overlay reports
     * when its animation ends.
     */
    private FtuOverlay.AnimationEndListener createFtuTooltipListener(final ActionCallbacks callbacks, final Point size) {
        return new FtuOverlay.AnimationEndListener() {
            @Override
            public void onAnimationEnd(float centerX, float centerY, float radius) {
                showFtuTooltip(callbacks, centerX, centerY, size, radius);
            }
        };
    }

    /**
     * Accepting and cancelling both close the overlay and mark it closed; only accepting goes on
     * to the permission check and location lookup.
     */
    private ActionCallbacks createFtuCallback() {
        return new ActionCallbacks() {
            @Override
            public void onAccept() {
                dismissFtu();
                checkPermissionAndLocate();
            }

            @Override
            public void onCancel() {
                dismissFtu();
            }
        };
    }

    /**
     * Marks the tooltip closed, so later visits skip it and onMapReady locates at once when the
     * permission is held.
     */
    private void dismissFtu() {
        // The tracking event started in showFtuIfNeeded is sent here, when the tooltip is closed
        // by either button.
        ftuOverlay.setVisibility(View.GONE);
        TrackingEvents.trackEvent(TrackingEvents.ftuGeoLockEvent);
        AppPrefs.setGeolockTooltipClosed(this);
    }

    private void showFtuTooltip(ActionCallbacks callbacks,
                                float centerX,
                                float centerY,
                                Point size,
                                float radius) {

        // Attached to main_content, so that view must be a RelativeLayout in activity_geo_lock.
        new FtuTooltip.Builder(
                GeoLockActivity.this,
                (RelativeLayout) findViewById(R.id.main_content))
                .setTitle(R.string.geo_search_tooltip_title)
                .setDescription(R.string.geo_search_tooltip_text)
                .setListener(callbacks)
                .setPosition(FtuTooltip.Position.BOTTOM_RIGHT)
                .setCustomAction(R.string.geo_search_tooltip_button_text)
                .setCoordinates(centerX, centerY, size, radius)
                .build()
                .show();
    }
}
