/*
 * Hosts the app's main screen. On each resume it picks which device page fills the frame, the
 * title bar opens the menu or the add-device screen, and the Bluetooth LE device is disconnected
 * when the screen turns off, the app goes to the background or back is pressed. Disconnecting is
 * held off while the last OTA status is 0, and it moves the last connected device from the
 * myDevice table into historyDevice. The static deviceTag is set from the launch intent or by
 * setPush and read by onResume. A full-width tip dialog appears only on the first launch.
 */
package com.quarinex.ivyapp.sugrsmartivy.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.bluetooth.BlueToothFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;
import com.quarinex.ivyapp.sugrsmartivy.main.device.AddDevicesActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesNoneFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.menu.MenuDialog;
import com.quarinex.ivyapp.sugrsmartivy.main.s3.SugrAWSS3Manager;
import com.quarinex.ivyapp.sugrsmartivy.main.update.OTAStatusCallback;
import com.quarinex.ivyapp.sugrsmartivy.sns.samples.gcm.MessageReceivingService;
import com.quarinex.ivyapp.sugrsmartivy.util.SharedPreferencesUtils;
import com.quarinex.ivyapp.sugrsmartivy.util.screen.ScreenListener;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener, ScreenListener.ScreenStateListener, OTAStatusCallback {
    private String TAG = MainActivity.class.getName();
    /**
     * Static so that setPush can change it without an instance. initView overwrites it from each
     * new launch intent, possibly with null, and onResume reads it to choose the page.
     */
    private static String deviceTag;
    private Fragment currentFragment;
    /**
     * When true, setDefaultFragment removes an added fragment of the same class and puts the new
     * instance in its place; when false it reuses the existing one. It is set true after opening
     * AddDevicesActivity, set false when the screen turns off, and can also be set through
     * setIsToAdd.
     */
    private boolean isToAdd = true;
    private TextView addIcon;
    private Handler handler;
    private boolean isScreenOff = false;
    private boolean isBackground = false;
    /**
     * Last value from onStateChanged, with -1 when none is pending. A value of 0 blocks both the
     * page refresh in onResume and disconnectDevice. After status 1 it is reset to -1.
     */
    private int otaStatus = -1;
    /**
     * These tag values are matched in onResume; MY_DEVICE and PUSH lead to the same page.
     */
    public static final String NO_MY_DEVICE = "no_my_device";
    public static final String MY_DEVICE = "my_device";
    public static final String PUSH = "push";
    private ScreenListener screenListener;

    //获取跳转过来的intent
    public static Intent getMainIntent(Context context, String tagState) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tag_state", tagState);
        return intent;
    }


    /**
     * The name and address carried here are written into historyDevice by onDestroy.
     */
    public static Intent getMainIntent(Context context, String tagState, String tagName, String tagAddress) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tag_state", tagState);
        intent.putExtra("tag_name", tagName);
        intent.putExtra("tag_address", tagAddress);
        return intent;

    }


    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);
        // Null when the intent has no tag_state; onResume then falls back to the Bluetooth page.
        deviceTag = getIntent().getStringExtra("tag_state");
        findViewById(R.id.common_left).setOnClickListener(this);
        addIcon = findViewById(R.id.common_right);
        addIcon.setOnClickListener(this);

        SugrAWSS3Manager.getInstance().initAWSS3(this);
        // onDestroy clears this registration only if it still points at this activity, so a later
        // activity's registration is kept.
        AmOtaManager.getInstance().setOtaStatusCallbacks(this);

        screenListener = new ScreenListener(this);
        screenListener.begin(this);

        //启动消息监听服务
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    //支持google service
                    Intent intentGcm = new Intent(getApplicationContext(), MessageReceivingService.class);
                    startService(intentGcm);
                } else {
                    //不支持
                    Log.i("GCM--", "un support google play service");
                }

            }
        });

        SharedPreferencesUtils sharedPreferencesUtils = SharedPreferencesUtils.getInstances(getApplicationContext());
        // Only the presence of the key is checked, so once first_enter exists the dialog never
        // shows again, whatever value was stored.
        if(!sharedPreferencesUtils.contains("first_enter")){
            sharedPreferencesUtils.put("first_enter",true);
            new MyDialogFragment().show(getSupportFragmentManager(),"");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
        // While otaStatus is 0 the current page is left exactly as it is.
        if (otaStatus == 0) {
            return;
        }
        // The existing device list is refreshed before a page is chosen below.
        if (currentFragment instanceof MyDevicesFragment) {
            ((MyDevicesFragment) currentFragment).initData();
        }
        // When checkPermission fails, the result is always BlueToothFragment. Otherwise the tag
        // decides: for example PUSH gives MyDevicesFragment.newFragment(false), and an unknown tag
        // gives the Bluetooth page.
        if (checkPermission(this)) {
            if (!TextUtils.isEmpty(deviceTag)) {
                switch (deviceTag) {
                    case MY_DEVICE:
                    case PUSH:
                        setDefaultFragment(MyDevicesFragment.newFragment(false));
                        break;
                    case NO_MY_DEVICE:
                        setDefaultFragment(MyDevicesNoneFragment.newFragment(false));
                        break;
                    default:
                        setDefaultFragment(BlueToothFragment.newFragment());
                        break;
                }
            } else {
                setDefaultFragment(new BlueToothFragment());
            }
        } else {
            setDefaultFragment(new BlueToothFragment());
        }
    }

    /**
     * 标记为从Push跳转过来
     */
    public static void setPush() {
        // Takes effect at the next onResume, which then shows MyDevicesFragment.
        deviceTag = PUSH;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        screenListener.unregisterListener();
        if (AmOtaManager.getInstance().getOtaStatusCallback() == this) {
            AmOtaManager.getInstance().setOtaStatusCallbacks(null);
        }
        // Does the same bookkeeping as disconnectDevice, but with the name and address from the
        // launch intent. It empties myDevice and adds the device to historyDevice unless a row
        // with that address already exists.
        Intent intent = getIntent();
        String address = intent.getStringExtra("tag_address");
        String name = intent.getStringExtra("tag_name");
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
            return;
        }
        TableOperate tableOperate = AppManager.getTableOperate();
        ArrayList deviceBeanList = tableOperate.queryAll("myDevice", DeviceBean.class);
        if (deviceBeanList != null && deviceBeanList.size() != 0) {
            tableOperate.deleteAll("myDevice");

        }
        ArrayList query = tableOperate.query("historyDevice", DeviceBean.class, "deviceAddress", address);
        if (query == null || query.size() == 0)
            tableOperate.insert("historyDevice", new DeviceBean(name, address));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_left:
                new MenuDialog().show(getSupportFragmentManager(), null);
                break;
            case R.id.common_right:
                Intent intentAdd = new Intent(this, AddDevicesActivity.class);
                startActivity(intentAdd);
                // Makes the resume after returning from AddDevicesActivity put in fresh fragment
                // instances rather than reuse the existing ones.
                isToAdd = true;
                break;
        }
    }


    @Override
    public void sendHandleMessage(Message msg) {
        // The base class handles the message first; then it goes to the handler given through
        // setHandler, if one was set.
        super.sendHandleMessage(msg);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onScreenOn() {
        Log.i(TAG, "onScreenOn: ");
        isScreenOff = false;
    }

    @Override
    public void onScreenOff() {
        Log.i(TAG, "onScreenOff: ");
        // Clearing isToAdd makes the next resume reuse the existing fragment instead of replacing
        // it.
        isToAdd = false;
        isScreenOff = true;
        disconnectDevice();
    }

    @Override
    public void onUserPresent() {
        Log.i(TAG, "onUserPresent: ");
    }

    @Override
    public void onBackground() {
        Log.i(TAG, "onBackground: ");
        // isBackground also lets onStateChanged disconnect later, if status 1 arrives while the
        // app is away.
        isBackground = true;
        disconnectDevice();
    }

    /**
     * Fragments are tagged with their class's simple name, so one of each class is looked up.
     * Example: if a MyDevicesFragment is already added and isToAdd is true, the old one is removed
     * and the new instance replaces it. With isToAdd false, the old instance is put back and the
     * argument is dropped, and currentFragment ends up pointing at it.
     */
    private void setDefaultFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        currentFragment = fragment;
        Fragment fragmentTemp = getSupportFragmentManager().findFragmentByTag(currentFragment.getClass().getSimpleName());
        if (fragmentTemp == null) {
            Log.i("MyDevicesFragment-main", "setDefaultFragment: add");
            // Replace, not add: an untagged page (the menu's list, Done, Bluetooth turned on) may still be there.
            transaction.replace(R.id.common_frame, currentFragment, currentFragment.getClass().getSimpleName());
            // commitAllowingStateLoss avoids an exception if the state has already been saved, but
            // the change may then be lost when the state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            Log.i("MyDevicesFragment-main", "setDefaultFragment: replace");
            if (fragmentTemp.isAdded() && isToAdd) {
                Log.i(TAG, "MyDevicesFragment-main: isAdd");
                transaction.remove(fragmentTemp);
            } else {
                currentFragment = fragmentTemp;
            }
            transaction.replace(R.id.common_frame, currentFragment, currentFragment.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public void setIsToAdd(boolean isToAdd) {
        this.isToAdd = isToAdd;
    }

    public void setAddDeviceIsVisible(int visibility) {
        // addIcon is assigned in initView, so this must not run before initView.
        addIcon.setVisibility(visibility);
    }

    public void disconnectDevice() {
        Log.e("alex 2019/4/18", "disconnectDevice(MainActivity.java:316)-->>" + (BLEPripheralManager.getInstance().getmBleService() != null) + "," + otaStatus);
        // Does nothing when there is no BLE service or otaStatus is 0.
        if (BLEPripheralManager.getInstance().getmBleService() != null && otaStatus != 0) {
            String address = null;
            String name = null;
            // Name and address are read from the connected device before it is disconnected. If
            // reading them throws, they stay null; the device is still disconnected, but the table
            // update is skipped.
            try {
                address = BLEPripheralManager.getInstance().getmBleService().getBLEDevice().getAddress();
                name = BLEPripheralManager.getInstance().getmBleService().getBLEDevice().getName();
            } catch (Exception e) {
                e.printStackTrace();
            }

            BLEPripheralManager.getInstance().disconnect();
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
                Log.d("alex 2019/4/18", "disconnectDevice(MainActivity.java:324)-->>");
                return;
            }
            TableOperate tableOperate = AppManager.getTableOperate();
            ArrayList deviceBeanList = tableOperate.queryAll("myDevice", DeviceBean.class);
            // myDevice is emptied entirely, not just this device's row. The device is then added
            // to historyDevice only if no row has its address.
            if (deviceBeanList != null && deviceBeanList.size() != 0) {
                tableOperate.deleteAll("myDevice");

            }
            ArrayList query = tableOperate.query("historyDevice", DeviceBean.class, "deviceAddress", address);
            if (query == null || query.size() == 0) {
                tableOperate.insert("historyDevice", new DeviceBean(name, address));
            }
            Log.i(TAG, "onBackground: disconnect");
        }
    }

    @Override
    public void onStateChanged(int status) {
        Log.d(TAG, "onStateChanged:" + status);
        // Every status is stored first, because disconnectDevice checks it. Status 888 disconnects
        // at once. Status 1 disconnects only if the app went to the background or the screen
        // turned off meanwhile, then resets to -1 so later disconnects are not blocked. Other
        // values, 0 included, are only stored.
        otaStatus = status;
        if (status == 888) {
            disconnectDevice();
        } else if (status == 1) {
            if (isBackground || isScreenOff)
                disconnectDevice();
            otaStatus = -1;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("alex 2019/4/17", "onStop(MainActivity.java:331)-->>");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished; after disconnecting, the user is
        // sent to the home screen and the activity stays in its task.
        disconnectDevice();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }


    /**
     * Static nested, so the system can recreate it without an outer activity instance. Tapping
     * either of the two views dismisses it.
     */
    public static class MyDialogFragment extends DialogFragment{
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.fragment_first_enter,container);
            view.findViewById(R.id.circle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            view.findViewById(R.id.tips).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // This runs in onStart because the dialog window exists by then. The window is pinned
            // to the top, shifted down by the status-bar height, full width and as tall as its
            // content, over a transparent background.
            Window window = getDialog().getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.y = Utils.getStatusBarHeight(getContext());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

    }
}
