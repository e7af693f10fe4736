/*
 * List adapter for the geo-place rows of ConfigureLockFragment. Row 0 is an add entry and each
 * later row shows one place, so the count is one more than the number of places. Every row reports
 * taps on its icon back to the fragment with the row position, and rows are shown only while the
 * fragment's lock type is 3.
 */
package com.brarilia.applockplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.ConfigureLockFragment;
import com.brarilia.applockplus.data.GeoFence;
import com.brarilia.applockplus.ui.ViewUtils;

import java.util.ArrayList;

public class GeoPlaceAdapter extends ArrayAdapter<GeoFence> implements View.OnClickListener {
    private ConfigureLockFragment listener;
    private LayoutInflater inflater;
    private ArrayList<GeoFence> places;

    public GeoPlaceAdapter(ConfigureLockFragment listener, ArrayList<GeoFence> places) {
        super(listener.getContext(), 0, places);
        this.places = places;
        this.inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
    }

    public void setPlaces(ArrayList<GeoFence> places) {
        // getCount and getView read this field, so replacing it changes what their next calls see.
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_geo_place_configure, null);
        }
        ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
        // The tag carries the row position, so the add row also reaches onPlaceIconClick with 0.
        // Mapping it to a place index is left to the listener.
        deleteIcon.setTag(position);

        if (position == 0) {
            deleteIcon.setImageResource(R.drawable.btn_add_small);
            ((TextView) convertView.findViewById(R.id.place_name)).setText(R.string.add_place);
        } else {
            deleteIcon.setImageResource(R.drawable.btn_cross);
            ((TextView) convertView.findViewById(R.id.place_name)).setText(places.get(position - 1).name);
        }

        deleteIcon.setOnClickListener(this);

        // only visible for the geo lock type (3)
        // Hides the whole row unless the lock type is 3.
        ViewUtils.setVisible(convertView, listener.getLockType() == 3);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is always the Integer set in getView.
        listener.onPlaceIconClick((Integer) v.getTag());
    }
}
