/*
 * Result screen shown after a purchase attempt, driven by a success flag and a message passed as
 * extras. A success posts a LicenseList refresh event on creation. The button answers RESULT_OK
 * and Back answers RESULT_CANCELED. Being a BaseEventActivity, it also finishes on a
 * CloseActivityEvent while started.
 */
package com.brarilia.applockplus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.common.events.LicenseList;

import de.greenrobot.event.EventBus;

public class UpgradeResultsActivity extends BaseEventActivity implements View.OnClickListener {
    private boolean success;
    private ImageView resultImage;
    private TextView titleView;
    private TextView descView;
    private Button goButton;

    private static Intent createIntent(Context context, boolean success, String message) {
        Intent intent = new Intent(context, UpgradeResultsActivity.class);
        intent.putExtra("extra_success", success);
        intent.putExtra("extra_message", message);
        return intent;
    }

    public static void start(Context context, boolean success, String message) {
        context.startActivity(createIntent(context, success, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as success, which also triggers the refresh event below.
        success = getIntent().getBooleanExtra("extra_success", true);
        setContentView(R.layout.activity_upgrade_results);
        initViews();

        // Posted on each creation, so recreating the activity after a success posts it again.
        if (success) EventBus.getDefault().post(new LicenseList(null));
    }

    private void initViews() {
        resultImage = (ImageView) findViewById(R.id.result_image);
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        goButton = (Button) findViewById(R.id.btn_go);

        String message = getIntent().getStringExtra("extra_message");

        // Image, title and button text all follow the success flag; only the description comes
        // from the message.
        resultImage.setImageResource(success ? R.drawable.congrats : R.drawable.sorry);
        titleView.setText(success ? R.string.congrats : R.string.sorry);
        descView.setText(message);
        goButton.setText(success ? R.string.go : R.string.OK);

        goButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
