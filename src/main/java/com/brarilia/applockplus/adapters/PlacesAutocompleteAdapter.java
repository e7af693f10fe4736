package com.brarilia.applockplus.adapters;

import android.app.Activity;
import android.location.Location;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Feeds place autocomplete predictions to a dropdown. Each text change runs a query, and its
 * result replaces predictions.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter implements TextWatcher, Filterable {

  private static final String TAG = PlacesAutocompleteAdapter.class.getSimpleName();
  private static final LatLngBounds DEFAULT_BOUNDS =
      new LatLngBounds(new LatLng(0, 0), new LatLng(360, 360));

  private GoogleApiClient apiClient;

  private ArrayList<Prediction> predictions;

  private AutocompleteFilter autocompleteFilter;

  private Filter filter;

  private Activity activity;

  /**
   * Bounds that bias the autocomplete predictions.
   */
  private LatLngBounds bounds;

  /**
   * Constructor
   *  @param context  Context
   * @param resource Layout resource
   * @param apiClient   API client used for the autocomplete queries
   */
  public PlacesAutocompleteAdapter(Activity context, int resource,
      GoogleApiClient apiClient) {
    this(context, resource, apiClient, null, null);
  }

  /**
   *  @param context  Context
   * @param resource Layout resource
   * @param apiClient   API client used for the autocomplete queries
   * @param bounds      the bounds that bias autocomplete suggestions, or null for the default
   * @param filter      Filter the types of predictions
   */
  public PlacesAutocompleteAdapter(Activity context, int resource,
      GoogleApiClient apiClient, LatLngBounds bounds, AutocompleteFilter filter) {
    super(context, resource);
    this.apiClient = apiClient;
    this.autocompleteFilter = filter;
    activity = context;
    if (bounds == null) {
      this.bounds = DEFAULT_BOUNDS;
    } else {
      this.bounds = bounds;
    }
  }

  /**
   * Sets the provided location as the location bias for autocomplete predictions
   *
   * @param location the location to bias predictions around
   */
  public void setLocationBias(Location location) {
    // Builds a box one degree wide and tall centred on location. For example, 48.1, 11.5 gives
    // 47.6, 11.0 to 48.6, 12.0. location must be non-null.
    bounds = new LatLngBounds(
        new LatLng(location.getLatitude() - 0.5, location.getLongitude() - 0.5),
        new LatLng(location.getLatitude() + 0.5, location.getLongitude() + 0.5)
    );
  }

  @Override
  public int getCount() {
    // predictions is null before the first query and after a failed fetch, so the list reports
    // itself as empty then.
    return predictions == null ? 0 : predictions.size();
  }

  @Override
  public Object getItem(int position) {
    return getPrediction(position);
  }

  /**
   * Returns the Prediction at the given position in the
   * predictions list.
   */
  public Prediction getPrediction(int position) {
    // Valid only once predictions holds a list and position is below getCount().
    return predictions.get(position);
  }

  /**
   * Get the place id associated with the item at the given
   * list position.
   */
  public String getPlaceId(int position) {
    return predictions.get(position).placeId;
  }

  /**
   * Returns a filter that does 2 things: runs each user constraint value through the API to
   * retrieve autocomplete predictions and returns the predictions for display in the dropdown
   * list. The adapter keeps one filter, so the queries run one after another on its worker and a
   * pending one is dropped for the newer text.
   */
  @Override
  public Filter getFilter() {
    if (filter != null) {
      return filter;
    }
    filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // A null constraint leaves predictions as it is and returns a count of 0.
        if (constraint != null) {
          // Query the autocomplete API for the entered constraint
          ArrayList<Prediction> fetched = fetchPredictions(constraint);
          // If results are not null, set the results and notify the change
          if (fetched != null) {
            results.values = fetched;
            results.count = fetched.size();
          }
        }
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // The data is replaced here, on the UI thread; a null constraint keeps it.
        if (constraint != null) {
          predictions = (ArrayList<Prediction>) results.values;
        }
        // A count of 0 invalidates the list. That happens with a null constraint, a failed fetch
        // or an empty answer.
        if (results != null && results.count > 0) {
          // The API returned at least one result, update the data and notify any observers
          notifyDataSetChanged();
        } else {
          // The API did not return any results, invalidate the data set
          notifyDataSetInvalidated();
        }
      }
    };
    return filter;
  }

  /**
   * Queries the autocomplete API with the user's constraint
   * and returns the list of prediction results.
   */
  private ArrayList<Prediction> fetchPredictions(CharSequence constraint) {
    // Returns null when apiClient.isConnected() or status.isSuccess() is false. Otherwise the list
    // may be shorter than getCount(), because entries whose getFullText(null) is null are dropped.
    ArrayList<Prediction> resultList = null;
    if (apiClient.isConnected()) {
      // Wait for predictions, set the timeout.
      AutocompletePredictionBuffer autocompletePredictions =
          Places.GeoDataApi.getAutocompletePredictions(apiClient, constraint.toString(), bounds,
              autocompleteFilter).await(60L, TimeUnit.SECONDS);
      final Status status = autocompletePredictions.getStatus();
      if (!status.isSuccess()) {
        autocompletePredictions.release();
      } else {
        // Copy the results into our own data structure
        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
        resultList = new ArrayList<>(autocompletePredictions.getCount());
        while (iterator.hasNext()) {
          AutocompletePrediction prediction = iterator.next();
          final CharSequence fullText = prediction.getFullText(null);
          if (fullText != null) {
            resultList.add(new Prediction(prediction.getPlaceId(), fullText.toString()));
          }
        }
        // Release the prediction buffer
        autocompletePredictions.release();
      }
    }
    return resultList;
  }

  @Override
  public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence cs, int start, int before, int count) {
    // Every text change asks the adapter's filter for a pass with the full current text.
    getFilter().filter(cs);
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View item = convertView;
    if (predictions == null
        || predictions.isEmpty()
        || position >= predictions.size()) {
      return null;
    } else {
      if (item == null) {
        LayoutInflater inflater = activity.getLayoutInflater();
        item = inflater.inflate(R.layout.item_geo_place, null);
      }
      final String mainText = predictions.get(position).description;
      // Text before the first comma becomes the title. The description skips the comma and the one
      // character after it, so "Paris, France" gives "Paris" and "France".
      if (!TextUtils.isEmpty(mainText) && mainText.indexOf(',') != -1) {
        ((TextView) item.findViewById(R.id.title)).setText(
            mainText.substring(0, mainText.indexOf(',')));
        ((TextView) item.findViewById(R.id.desc)).setText(
            mainText.substring(mainText.indexOf(',') + 2, mainText.length()));
      } else if (!TextUtils.isEmpty(mainText)) {
        ((TextView) item.findViewById(R.id.title)).setText(mainText);
        ((TextView) item.findViewById(R.id.desc)).setText("");
      }
    }
    return item;
  }

  /**
   * Holder for autocomplete API results.
   */
  protected class Prediction {

    public String placeId;
    public String description;

    Prediction(String placeId, String description) {
      this.placeId = placeId;
      this.description = description;
    }

    @Override
    public String toString() {
      return description;
    }
  }
}
