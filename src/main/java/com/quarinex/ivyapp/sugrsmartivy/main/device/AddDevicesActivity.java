/*
 * Screen for adding a device. A tap on the scan button checks Bluetooth permission and, if it is
 * granted, opens ScanDevicesActivity and closes this screen. clickAllowBluetooth does the same
 * navigation after its base handling. Back opens MainActivity on the "my_device" section, and
 * other clicks go to BaseActivity.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Intent;
import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;

public class AddDevicesActivity extends BaseActivity {
    @Override
    protected void initView() {
        setContentView(R.layout.add_devices);
        setBackButton();//设置返回键

        // This activity is the listener, so taps arrive in the onClick override below.
        findViewById(R.id.scan).setOnClickListener(this);
        setVersion(R.id.clt_add_version);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan:
                //检查蓝牙权限
                if (!checkPermissionDevices(AddDevicesActivity.this)) {
                    // Without permission the activity stays on this screen and nothing is started.
                    return;
                }
                startActivity(new Intent(AddDevicesActivity.this, ScanDevicesActivity.class));//跳转到扫描界面
                // Finishing removes this screen from the back stack, so leaving the scan screen
                // does not return here.
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void clickAllowBluetooth() {
        super.clickAllowBluetooth();
        //当用户授予蓝牙权限后 跳转到 扫描界面
        startActivity(new Intent(AddDevicesActivity.this, ScanDevicesActivity.class));//跳转到扫描界面
        finish();
    }

    @Override
    public void setOnBackClickListener() {
        //返回键点击,跳转到 我的设备界面
        startActivity(MainActivity.getMainIntent(this, "my_device"));
        // The main intent is started before the base back handling runs.
        super.setOnBackClickListener();
    }
}
