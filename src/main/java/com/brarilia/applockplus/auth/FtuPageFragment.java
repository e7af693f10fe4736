/*
 * Builds one page of the first-time walkthrough from the page number stored in its arguments.
 * Pages 0, 1 and 2 each set their own background image, scaling, padding and HTML description. Any
 * other number leaves the layout as it was inflated.
 */
package com.brarilia.applockplus.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;

public class FtuPageFragment extends Fragment {

    // Page number
    private static final String EXTRA_PAGE = "extra_page";
    /**
     * Defaults to 0, so a fragment created without arguments shows the first page.
     */
    private int page = 0;

    private ImageView background, foreground;
    private TextView description;

    /**
     * Keeps the page in the arguments bundle, so the fragment shows the same page after the system
     * recreates it.
     */
    public static FtuPageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_PAGE, page);
        FtuPageFragment fragment = new FtuPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null && data.containsKey(EXTRA_PAGE)) {
            page = data.getInt(EXTRA_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ftu_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Converts 32 dp to pixels for the current screen; for example, at density 2.0 this gives
        // 64 px.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());

        background = (ImageView) view.findViewById(R.id.background_image);
        foreground = (ImageView) view.findViewById(R.id.foreground_image);
        description = (TextView) view.findViewById(R.id.description);

        switch (page) {
            case 0: {
                background.setImageResource(R.drawable.geolock_map_background);
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                background.setPadding(0, 0, 0, 0);
                // Only page 0 makes the foreground image visible; the other pages leave its
                // visibility as the layout set it.
                foreground.setVisibility(View.VISIBLE);
                // Description strings hold HTML markup, which fromHtml turns into styled text.
                description.setText(Html.fromHtml(getString(R.string.ftu_geo_desc)));
                break;
            }
            case 1: {
                background.setImageResource(R.drawable.scheduled_lock_background);
                background.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Side padding keeps the fitted image clear of the page edges, while pages 0 and 2
                // clear it to zero.
                background.setPadding(padding, 0, padding, 0);
                description.setText(Html.fromHtml(getString(R.string.ftu_scheduled_desc)));
                break;
            }
            case 2: {
                background.setImageResource(R.drawable.password_lock_background);
                background.setScaleType(ImageView.ScaleType.FIT_CENTER);
                background.setPadding(0, 0, 0, 0);
                description.setText(Html.fromHtml(getString(R.string.ftu_pass_desc)));
                break;
            }
        }
    }
}
