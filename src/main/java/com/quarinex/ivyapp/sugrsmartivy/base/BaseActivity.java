/*
 * Base screen class that locks portrait orientation and a light status bar, then hands layout
 * setup to the subclass's initView. A static counter shared by all subclasses turns start and stop
 * events into toForeground and toBackground hooks. Bluetooth checks go through BLEPripheralManager
 * with a MyHandler that reacts to two status codes and forwards the rest to sendHandleMessage.
 * Results of enable requests return through onActivityResult to clickAllowBluetooth.
 */
package com.quarinex.ivyapp.sugrsmartivy.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.util.StatusBarUtil;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Called from onCreate after orientation and status bar are set; subclasses call
     * setContentView here, as SplashActivity does.
     */
    protected abstract void initView();

    /**
     * Starts true and is updated by onRequestPermissionsResult for request code 1; both check
     * methods pass it to requestLocationPermission.
     */
    private boolean isPermission = true;
    public static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtil.StatusBarLightMode(this);
         initView();
    }
    /**
     * Static, so it counts started screens of every subclass together. Opening B from A runs
     * B.onStart (1 to 2) before A.onStop (2 to 1), so no hook fires between screens. Pressing Home
     * drops 1 to 0 and calls toBackground.
     */
    private static int sessionDepth = 0;
    @Override
    protected void onStart()
    {
        super.onStart();
        if (sessionDepth == 0) {
            toForeground();
        }
        sessionDepth++;
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // The guard keeps the count from going below 0; an onStop at 0 leaves it at 0 and still
        // calls toBackground.
        if (sessionDepth > 0)
            sessionDepth--;
        if (sessionDepth == 0) {
            toBackground();
        }
    }

    protected void toForeground(){

    }

    protected void toBackground(){

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled enable requests show a toast and return before super.onActivityResult, so the
        // superclass never sees them.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_ENABLE_BT) {
                Toast.makeText(this, R.string.open_bluetooth, Toast.LENGTH_SHORT).show();
                return;
            }
            else if (requestCode == BLEPripheralManager.REQUEST_CODE_BLUETOOTH_ON) {
                Toast.makeText(this, R.string.open_bluetooth, Toast.LENGTH_SHORT).show();
                return;
            }
        }
       // Only an OK result for REQUEST_CODE_BLUETOOTH_ON calls the hook; an OK result for request 1
       // just falls through to super.
       if (resultCode == Activity.RESULT_OK && requestCode == BLEPripheralManager.REQUEST_CODE_BLUETOOTH_ON){
           clickAllowBluetooth();
       }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook for subclasses that react to Bluetooth being allowed.
     */
    protected void clickAllowBluetooth(){

    }


    @Override
    public void onClick(View v) {
        // Only the common_left back button is handled; a subclass that overrides onClick must call
        // super to keep it.
        switch (v.getId()) {
            case R.id.common_left:
                setOnBackClickListener();
                break;
            default:
                break;

        }
    }

    /**
     * Needs a layout with common_left and common_right ids; otherwise findViewById gives null and
     * this throws.
     */
    protected void setBackButton() {
        findViewById(R.id.common_left).setOnClickListener(this);
        findViewById(R.id.common_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.common_left)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.bt_back, 0, 0, 0);
    }


    protected void setNoMenu() {
        TextView commonLeft = findViewById(R.id.common_left);
        commonLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        commonLeft.setVisibility(View.GONE);

        TextView commonRight = findViewById(R.id.common_right);
        commonRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        commonRight.setVisibility(View.GONE);
    }

    /**
     * The context must be a BaseActivity for both casts. The permission answer is ignored here:
     * BLE setup runs anyway, and false comes only from bleInitialize.
     */
    protected boolean checkPermission(Context context) {
        final MyHandler handler = new MyHandler((Activity) context);
        BLEPripheralManager.getInstance().requestLocationPermission(context, isPermission);
        //Check whether the system supports ble
        BLEPripheralManager.getInstance().init(getApplicationContext());
        if (!BLEPripheralManager.getInstance().bleInitialize(handler)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hook that receives copies of BLE messages other than the two status codes MyHandler handles
     * itself.
     */
    public void sendHandleMessage(Message msg){

    }

    protected boolean checkPermissionDevices(Context context) {
        final MyHandler handler = new MyHandler((Activity) context);
        // This local shadows the field. Unlike checkPermission, a false answer stops before BLE
        // setup.
        boolean isPermission = BLEPripheralManager.getInstance().requestLocationPermission(context, this.isPermission);
        if (!isPermission) {
            return false;
        } else {
            //Check whether the system supports ble
            BLEPripheralManager.getInstance().init(getApplicationContext());
            if (!BLEPripheralManager.getInstance().bleInitialize(handler)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * set the general methods of left back button
     */
    public void setOnBackClickListener() {
        finish();
    }

    /**
     * Static with a weak reference, so queued messages don't keep a finished activity alive; once
     * the activity is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseActivity activity = (BaseActivity) mActivityReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case BLEPripheralManager.SUGR_BLUETOOTH_NO_FEATURE: // BLE not supported
                    Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_NEED_REQUEST: // BLE not enabled
                    BLEPripheralManager.getInstance().showBleDialog(activity);
                    break;
                default:
                    // A fresh copy of what and obj is passed because the looper recycles msg after
                    // handleMessage returns, and a subclass may keep the message.
                    Message message = new Message();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    activity.sendHandleMessage(message);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first permission is checked. An empty grantResults, as when the request is
            // interrupted, counts as denied.
            case 1: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermission = true;
                } else {
                    isPermission = false;

                }
                break;
            }
        }

    }

    /**
     * The view must be a CustomLightTextView; its text is a string resource formatted with the
     * app's version name.
     */
    public void setVersion(int id) {
        CustomLightTextView version = findViewById(id);
        String versionName = Utils.getVersionName(this);
        String versionStr = getString(R.string.amazon_alexa, versionName);
        version.setText(versionStr);
    }


}
