/*
 * Shows a red connection-failed message on the shared connection-state layout and offers two
 * choices. Yes relaunches ConnectDevicesActivity with the tag_name and tag_address extras this
 * screen received. No returns to MainActivity on my_device with FLAG_ACTIVITY_CLEAR_TOP and
 * finishes.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;

public class ConnectFailedActivity extends ConnectStateActivity {

    /**
     * The name and address given here are passed on unchanged when yes starts a new connection
     * attempt.
     */
    public static Intent getConnectFailedIntent(Context context, String tagName, String tagAddress) {
        Intent intent = new Intent(context, ConnectFailedActivity.class);
        intent.putExtra("tag_name", tagName);
        intent.putExtra("tag_address", tagAddress);
        return intent;
    }

    @Override
    protected void initView() {
        super.initView();
        // Both buttons send their clicks to onClick; any other view falls through to the base
        // class.
        yesTv.setOnClickListener(this);
        noTv.setOnClickListener(this);

        connectState.setText(R.string.connect_failed);
        connectState.setTextColor(ContextCompat.getColor(this, R.color.red_FD0E10));
        connectTv.setText(R.string.text_9);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_no:
                startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.common_yes:
                startActivity(ConnectDevicesActivity.getConnectIntent(this, getIntent().getStringExtra("tag_name"), getIntent().getStringExtra("tag_address")));
                finish();
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Unlike system back, this path adds no CLEAR_TOP flag and then defers to the base class.
     */
    @Override
    public void setOnBackClickListener() {
        startActivity(MainActivity.getMainIntent(this, "my_device"));
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
