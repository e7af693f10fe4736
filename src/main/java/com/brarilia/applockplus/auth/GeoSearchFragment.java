/*
 * Turns the search box owned by the GeoLockActivity into a place search with autocomplete
 * suggestions. onResume swaps the box's label for its input field, pre-fills it and attaches the
 * suggestions adapter as the text watcher; onPause undoes each of these steps and hides the
 * keyboard. Picking a suggestion asks the activity to fetch that place's details and then goes
 * back.
 */
package com.brarilia.applockplus.auth;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.GeoLockActivity;
import com.brarilia.applockplus.adapters.PlacesAutocompleteAdapter;
import com.brarilia.applockplus.utils.LocationHelper;
import com.brarilia.applockplus.utils.LocationPermissions;

public class GeoSearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static String TAG = GeoSearchFragment.class.getSimpleName();
    private View rootView;
    private TextView searchLabel;
    private EditText searchInput;
    private GeoLockActivity activity;
    private PlacesAutocompleteAdapter placeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_geo_search, container, false);
        setupList(result);
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept only when it is a GeoLockActivity; onCreateView, onResume and the
        // click handlers all use it.
        if (activity instanceof GeoLockActivity) {
            this.activity = (GeoLockActivity) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the root view and extract the search box from there
        rootView = activity.getSearchBox();
        searchLabel = (TextView) rootView.findViewById(R.id.tv_search);
        String hint = searchLabel.getText().toString();

        // Hide the label and show the search box
        searchLabel.setVisibility(View.GONE);
        View searchElements = rootView.findViewById(R.id.search_elements);
        searchElements.setVisibility(View.VISIBLE);

        // Set the delete button's listener
        View deleteBtn = rootView.findViewById(R.id.iv_delete);
        deleteBtn.setOnClickListener(this);

        // Clean up the hint
        int last = hint.lastIndexOf(',');
        if (last != -1) {
            hint = hint.substring(0, last);
            last = hint.lastIndexOf(',');
            if (last != -1) {
                hint = hint.substring(0, last);
            }
        }

        // Set-up the search box
        searchInput = (EditText) rootView.findViewById(R.id.et_search);
        // The watcher is added before setText, so the pre-filled hint reaches the adapter as the
        // first query.
        searchInput.addTextChangedListener(placeAdapter);
        searchInput.setText(hint);
        // Puts the cursor after the pre-filled text so typing continues it.
        searchInput.setSelection(searchInput.getText().length());
    }

    private void setupList(View parent) {
        // Uses the activity's API client for place predictions; needs onAttach to have stored the
        // activity before onCreateView.
        placeAdapter = new PlacesAutocompleteAdapter(activity, R.layout.item_geo_place,
                activity.getApiClient());

        // Results lean toward the last known location only when location permission is granted and
        // a fix exists.
        if(LocationPermissions.hasLocationPermission(getActivity())) {
            Location bias = LocationHelper.getLastKnownLocation(activity,false);
            if (bias != null) {
                placeAdapter.setLocationBias(bias);
            }
        }

        ListView list = (ListView) parent.findViewById(R.id.lv_suggestions);
        list.setAdapter(placeAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        searchLabel.setVisibility(View.VISIBLE);

        View searchElements = rootView.findViewById(R.id.search_elements);
        searchElements.setVisibility(View.GONE);

        // Removes the watcher added in onResume, so each resume registers the adapter exactly
        // once.
        searchInput.removeTextChangedListener(placeAdapter);
        searchInput.clearFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.fetchPlaceDetails(placeAdapter.getPlaceId(position));
        activity.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_delete: {
                // The delete icon clears typed text first; on an already empty box it leaves the
                // search.
                if (searchInput.getText().length() == 0) {
                    activity.onBackPressed();
                } else {
                    searchInput.setText("");
                }
                break;
            }
        }
    }
}
