/*
 * Runs a three-page intro pager with dot indicators and a button that reads "skip" until the last
 * page, where it becomes "Continue". Time in the foreground is added up in whole seconds over each
 * resume and pause. A click on the button reports that total, opens SetupActivity and closes this
 * screen.
 */
package com.brarilia.applockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.auth.FtuPageFragment;
import com.brarilia.applockplus.utils.TrackingEvents;

import java.util.ArrayList;
import java.util.List;

public class FTUActivity extends BaseEventActivity implements View.OnClickListener {

    private ViewPager pager;
    private ViewGroup indicatorContainer;
    private TextView skipButton;

    private FtuPagerAdapter pagerAdapter;

    private List<ImageView> indicatorViews;

    /**
     * The moment of the last onResume, in SystemClock.elapsedRealtime milliseconds.
     */
    private long resumedAt;
    /**
     * Seconds summed over finished foreground spells.
     */
    private long elapsedSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftu);
        indicatorViews = new ArrayList<ImageView>();
        initViews();
        addIndicators();
        updateIndicators(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Integer division drops the fraction of each spell; for example, 2900 ms adds 2.
        elapsedSeconds += (SystemClock.elapsedRealtime() - resumedAt) / 1000;
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        indicatorContainer = (ViewGroup) findViewById(R.id.page_indicator);
        skipButton = (TextView) findViewById(R.id.skip_button);

        pagerAdapter = new FtuPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(this);
    }

    private void addIndicators() {
        LayoutInflater inflater = getLayoutInflater();

        // Three dots, matching the adapter's page count of 3.
        for (int i = 0; i < 3; i++) {
            ImageView newPageIndicator = (ImageView) inflater.inflate(
                    R.layout.page_indicator, indicatorContainer, false);
            indicatorViews.add(newPageIndicator);
            indicatorContainer.addView(newPageIndicator);
        }
    }

    private void updateIndicators(int newIndex) {
        for (int i = 0; i < 3; i++) {
            // For example, newIndex 1 selects the middle dot and clears the other two.
            indicatorViews.get(i).setImageResource(i == newIndex ?
                    R.drawable.page_indicator_selected : R.drawable.page_indicator_normal);
        }
    }

    private void updateSkipButton(int newIndex) {
        // Index 2 is the last of the three pages.
        if (newIndex == 2) {
            skipButton.setText(R.string.Continue);
            skipButton.setTextColor(getResources().getColor(R.color.fresh_green));
            skipButton.setAllCaps(true);
        } else {
            skipButton.setText(R.string.ftu_skip_tour);
            skipButton.setTextColor(getResources().getColor(R.color.text_enabled_gray));
            skipButton.setAllCaps(false);
            skipButton.setTextSize(16);
        }
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
            updateSkipButton(position);
        }
    };

    @Override
    public void onClick(View v) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Adds the current spell, which onPause has not yet counted, before the total is reported.
        elapsedSeconds += (SystemClock.elapsedRealtime() - resumedAt) / 1000;
        TrackingEvents.reportTimeSpent(elapsedSeconds);

        startActivity(new Intent(this, SetupActivity.class));
        finish();
    }

    private static class FtuPagerAdapter extends FragmentPagerAdapter {

        public FtuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets its own page fragment built from that index.
            return FtuPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
