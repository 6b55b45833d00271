/*
 * Scans for BLE devices on every resume and reacts to messages the BLEPripheralManager posts to
 * MyHandler. The first discovery schedules a jump to FoundDevicesActivity after JUMP_PERIOD, a
 * scan with no result opens NoDevicesActivity, and Bluetooth problems show a toast or the
 * manager's enable dialog. The static isFirstReceiver lets only one jump be scheduled per resume,
 * and both back paths stop the scan first.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScanDevicesActivity extends LoadingDevicesActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds, here 3 seconds, between the first discovery and the jump to the
     * results screen.
     */
    private static final long JUMP_PERIOD = 3000;

    private MyHandler myHandler;

    /**
     * Static so the static MyHandler can read it; set to true on each resume and cleared by the
     * first discovery.
     */
    private static boolean isFirstReceiver;


    @Override
    protected void initView() {
        super.initView();
        loadingTv.setText(R.string.scan_1);
        myHandler = new MyHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFirstReceiver = true;
        // If initialisation fails, a toast is shown and no scan starts, so the old device list is
        // not cleared.
        BLEPripheralManager.getInstance().init(getApplicationContext());
        if (!BLEPripheralManager.getInstance().bleInitialize(myHandler)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Clears earlier results so devices from a previous scan do not reach the new result list.
        BLEPripheralManager.getInstance().clearDevices();


        BLEPripheralManager.getInstance().scanLeDevice();

    }

    @Override
    public void setOnBackClickListener() {
        BLEPripheralManager.getInstance().stopScan();
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        BLEPripheralManager.getInstance().stopScan();
        super.onBackPressed();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        MyHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {

            final Activity activity = mActivityReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case BLEPripheralManager.SUGR_BLUETOOTH_NO_FEATURE:
                    Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_NEED_REQUEST:
                    BLEPripheralManager.getInstance().showBleDialog(activity);
                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_DISCOVER_DEVICE:
                    if (!isFirstReceiver) return;
                    // The device list from the message is passed unchanged to
                    // FoundDevicesActivity.
                    final ArrayList devices = (ArrayList) msg.obj;
                    // The jump runs after JUMP_PERIOD on the looper of the thread handling this
                    // message, unless the user has left the screen by then.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            Intent intent = FoundDevicesActivity.getFoundIntent(activity, devices);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }, JUMP_PERIOD);
                    // Cleared right away, so further SUGR_BLUETOOTH_DISCOVER_DEVICE messages during
                    // the delay do not schedule a second jump.
                    isFirstReceiver = false;


                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_NOT_FOUND_DEVICE:
                    // Opens the no-devices screen without finishing this one.
                    activity.startActivity(new Intent(activity, NoDevicesActivity.class));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }


}
