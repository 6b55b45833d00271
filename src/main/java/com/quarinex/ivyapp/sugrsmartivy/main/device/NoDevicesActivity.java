/*
 * Screen shown when a scan finds no devices: retry returns to ScanDevicesActivity and closes this
 * screen, while both back paths open the main screen on the my_device tab before the base
 * handling.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Intent;
import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;

public class NoDevicesActivity extends BaseActivity {
    @Override
    protected void initView() {
        setContentView(R.layout.no_devices);
        setNoMenu();
        setVersion(R.id.common_version);
        findViewById(R.id.try_again).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.try_again:
                // With CLEAR_TOP, an existing scan screen in the task is brought forward and the
                // screens above it are removed, so retries do not stack screens.
                startActivity(new Intent(this, ScanDevicesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void setOnBackClickListener() {
        startActivity(MainActivity.getMainIntent(this,"my_device"));
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        startActivity(MainActivity.getMainIntent(this,"my_device"));
        super.onBackPressed();
    }
}
