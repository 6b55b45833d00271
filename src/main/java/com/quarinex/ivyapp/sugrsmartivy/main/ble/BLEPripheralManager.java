/*
 * A process-wide singleton that drives BLE device setup: it scans for devices whose names match
 * the product, connects through a bound BLEService and sends Wi-Fi credentials as JSON. Results
 * reach the UI only as Handler messages whose what field is one of the SUGR_BLUETOOTH_* codes. The
 * expected order is init, which binds the service and registers the broadcast receiver, then
 * bleInitialize, which fetches the adapter, checks that Bluetooth is on and sets the Handler, then
 * scanLeDevice, connect and sendMessage. Service broadcasts become Handler messages, and data and
 * write-complete events are also forwarded to AmOtaManager.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.main.bean.BluetoothBean;
import com.quarinex.ivyapp.sugrsmartivy.util.ConvertUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEPripheralManager {
    public static final String TAG = "BLEPripheralManager";

    public static final int SUGR_BLUETOOTH_NO_FEATURE = 0x2001;
    public static final int SUGR_BLUETOOTH_NEED_REQUEST = 0x2002;
    public static final int SUGR_BLUETOOTH_DISCOVER_DEVICE = 0x2003;
    public static final int SUGR_BLUETOOTH_CONNECTED = 0x2004;
    public static final int SUGR_BLUETOOTH_DISCONNECTED = 0x2005;
    public static final int SUGR_BLUETOOTH_DATA_AVAILABLE = 0x2006;
    public static final int SUGR_BLUETOOTH_DATA_ONWRITE = 0x2007;
    public static final int SUGR_BLUETOOTH_LIST_CLEAR = 0x2008;
    public static final int SUGR_BLUETOOTH_NOT_FOUND_DEVICE = 0x2009;   // 未找到设备

    /**
     * Request code used by showBleDialog with startActivityForResult, so the caller can match the
     * result.
     */
    public final static int REQUEST_CODE_BLUETOOTH_ON = 1313;

    /**
     * Request code passed to requestPermissions when asking for coarse location.
     */
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Scan length in milliseconds before the posted timer stops scanning.
     */
    private static final long SCAN_PERIOD = 8000;

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletoHolder {
        public static BLEPripheralManager instance = new BLEPripheralManager();
    }

    /**
     * Bound to the looper of the thread that creates the singleton, until bleInitialize receives a
     * non-null Handler.
     */
    private Handler mHandler = new Handler();
    private BLEService mBleService;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Found devices, deduplicated by address; this same list object is sent in the discovery
     * messages, so receivers see later additions and clearDevices.
     */
    private ArrayList<BluetoothBean> mDeviceList = new ArrayList<>();
    /**
     * Written by bleInitialize and read by scanLeDevice.
     */
    private volatile boolean mEnable;
    private Context mContext;
    /**
     * True after init has bound the service on a device with the LE feature; bleInitialize clears
     * it when there is no adapter.
     */
    private boolean mBLEAbility;
    private String mPinCode;
    private String mLastAddress;
    private String mLastSSID;
    private String mLastPassword;

    public static BLEPripheralManager getInstance() {
        return SingletoHolder.instance;
    }

    // 蓝牙4.0 discovery event
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with no address or no advertised name are ignored.
            if (device == null || TextUtils.isEmpty(device.getAddress()) || TextUtils.isEmpty(device.getName())) {
                return;
            }
            // A case-sensitive substring match that accepts either of the two product names.
            if(!device.getName().contains("EOT Connect") && !device.getName().contains("iOttie EOT connect")){
                return;
            }

            // A linear search by address, so a device already listed is not added again or
            // reported again.
            for (int i = 0; i < mDeviceList.size(); i++) {
                if (mDeviceList.get(i).getDeviceAddress().equals(device.getAddress())) {
                    return;
                }
            }
            mDeviceList.add(new BluetoothBean(device.getName(), device.getAddress()));
            Log.i(TAG, "add: " + device.getAddress() + device.getName());
            if (mHandler != null) {
                // The message carries the whole list, not just the new device.
                Message message = mHandler.obtainMessage();
                message.what = SUGR_BLUETOOTH_DISCOVER_DEVICE;
                message.obj = mDeviceList;
                mHandler.sendMessage(message);
            }
        }
    };

    /**
     * Returns false before init, because mContext is still null.
     */
    public boolean hasSystemBluetoothFeature() {
        if (mContext != null) {
            return mContext.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            return false;
        }
    }

    /**
     * Returns true when nothing needs asking, below Android 6 always. Otherwise it shows one
     * dialog and returns false, and the caller retries after the user acts.
     */
    public boolean requestLocationPermission(final Context context, boolean browseLocation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Location services switched off are handled before the permission check, and
            // dismissing the dialog opens the location settings.
            if (!isLocationEnabled(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }

                });
                builder.show();
                return false;
            }
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                // When true, the permission is requested in-app, and the context must be an
                // Activity for the cast on dismiss; when false, the app's settings page is opened
                // instead.
                if (browseLocation) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                    builder.setTitle("This app needs location access");
                    builder.setMessage("Please grant location access so this app can detect beacons.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }

                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("This app needs location access");
                    builder.setMessage("Please grant location access so this app can detect beacons.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // Opens this package's app-details settings in a new task that stays
                            // out of history and recents.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                        }

                    });

                    builder.show();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the secure LOCATION_MODE setting and treats a missing setting as off.
     */
    public boolean isLocationEnabled(Context context) {
        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    }

    public void init(Context context) {
        // Binds and registers once per context: each further registration of the receiver would
        // deliver every GATT broadcast once more.
        if (mBLEAbility && context == mContext) {
            return;
        }
        mContext = context;
        if (!hasSystemBluetoothFeature()) {
            mBLEAbility = false;
        }else{
            // Binding is asynchronous: mBleService stays null until onServiceConnected, so calling
            // connect before then only logs.
            context.bindService(new Intent(mContext, BLEService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
            mBLEAbility = true;
            final IntentFilter filter = new IntentFilter();

            filter.addAction("com.example.bluetooth.le.ACTION_DATA_ONWRITE");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            // Bond and pairing system broadcasts are received as well as the service's own
            // actions.
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            // Not exported, so other apps cannot send to this receiver; system broadcasts such as
            // bond changes are still delivered.
            ContextCompat.registerReceiver(mContext, mGattUpdateReciver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Returns true only when the LE feature is present, an adapter exists and it is enabled;
     * otherwise it posts NO_FEATURE or NEED_REQUEST.
     */
    public boolean bleInitialize(Handler handler) {
        if (!mBLEAbility) {
            return false;
        }
        mBluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A null Handler keeps the previous one, and the replacement happens before the failure
        // messages below so they reach the new Handler.
        if (handler != null) {
            mHandler = handler;
        }
        if (mBluetoothAdapter == null) {
            mHandler.sendEmptyMessage(SUGR_BLUETOOTH_NO_FEATURE);
            mBLEAbility = false;
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mEnable = false;
            mHandler.sendEmptyMessage(SUGR_BLUETOOTH_NEED_REQUEST);
            return false;
        } else {
            mEnable = true;
        }
        return true;
    }

    public void scanLeDevice() {
        if (!mBLEAbility) {
            return;
        }
        if (!mEnable) {
            mHandler.sendEmptyMessage(SUGR_BLUETOOTH_NEED_REQUEST); // 请求打开蓝牙
            return;
        }
        // Removes every pending message and callback on this Handler, which is the caller's if one
        // was passed in, so a stop timer from an earlier scan cannot end this scan early.
        mHandler.removeCallbacksAndMessages(null);

        // The worker thread posts the stop timer and starts the LE scan; the timer itself runs on
        // the Handler's thread.
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBLEAbility) {
                    // Stops scanning after a pre-defined scan period.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Eight seconds after the start the scan stops, and if clearDevices
                            // emptied the list and nothing matched in that time, NOT_FOUND_DEVICE
                            // is sent.
                            stopScan();
                            if (mDeviceList == null || mDeviceList.size() == 0) {
                                mHandler.sendEmptyMessage(SUGR_BLUETOOTH_NOT_FOUND_DEVICE);
                            }
                            Log.i(TAG, "run: stop scan");
                        }
                    }, SCAN_PERIOD);
                    mScanning = true;
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        });
        if (scanThread.getState() == Thread.State.NEW) {
            scanThread.start();
        }
    }

    /**
     * Records the address and PIN, then calls initialize() on each connect, connecting only if the
     * service is bound and initialize returns true.
     */
    public void connect(String address, String pinCode) {
        this.mLastAddress = address;
        this.mPinCode = pinCode;
        boolean isInit = mBleService != null && mBleService.initialize();
        if (mBleService != null && isInit) {
            mBleService.connect(address);
        } else {
            Log.e(TAG, "mBleService is null ? " + (mBleService == null) + " , isInit ?"
                    + isInit);
        }
    }

    public boolean sendMessage(String ssId, String pwd) {
        this.mLastSSID = ssId;
        this.mLastPassword = pwd;
        // A JSONException makes the method return false before anything is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", "setup_wifi");
            jsonObject.put("ssid", ssId);
            jsonObject.put("password", pwd);
        } catch (JSONException e) {
            return false;
        }

        // Sends only when getServiceState() returns STATE_CONNECTED; otherwise returns false and
        // nothing is written. Payload example: {"op":"setup_wifi","ssid":"home","password":"pw"},
        // encoded with the platform default charset (UTF-8 on Android).
        if (mBleService != null && mBleService.getServiceState() == BluetoothProfile.STATE_CONNECTED) {
            return mBleService.sendMessage(jsonObject.toString().getBytes());
        }
        return false;
    }

    /**
     * Asks the user to turn Bluetooth on; mEnable stays false until bleInitialize runs again.
     */
    public void showBleDialog(Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_ON);
    }

    private Thread scanThread;

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Stops both the LE scan and classic discovery; when there is no adapter, only the flags
        // are reset.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.cancelDiscovery();
        }
        mScanning = false;
        scanThread = null;
    }

    /**
     * Empties the shared list in place, so UI code holding it sees it empty, then sends
     * LIST_CLEAR.
     */
    public void clearDevices() {
        mDeviceList.clear();
        if (mHandler != null) {
            mHandler.sendEmptyMessage(SUGR_BLUETOOTH_LIST_CLEAR);
        }
    }

    public void disconnect() {
        if (mBleService != null) {
            mBleService.close();
        }
    }

    /**
     * Builds two uppercase hex digits per byte, for example {0x0A, (byte) 0xFF} gives "0AFF"; an
     * empty array gives "" and null throws.
     */
    public String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xff stops a negative byte from becoming "ffffffff".
            stmp = Integer.toHexString(b[n] & 0xff);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    public BLEService getmBleService() {
        return mBleService;
    }

    /// Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BLEService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    /**
     * Translates the service's broadcasts into Handler messages for the UI.
     */
    private final BroadcastReceiver mGattUpdateReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.i(TAG, "onReceive: ACTION_GATT_DISCONNECTED");
                mHandler.sendEmptyMessage(SUGR_BLUETOOTH_DISCONNECTED);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // CONNECTED is reported only when services are discovered; the GATT-connected
                // broadcast itself is ignored.
                mHandler.sendEmptyMessage(SUGR_BLUETOOTH_CONNECTED);    // 已经连接
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (mHandler != null) {

                    Message message = mHandler.obtainMessage();
                    message.what = SUGR_BLUETOOTH_DATA_AVAILABLE;
                    // The UI gets the raw bytes, the same bytes go to AmOtaManager, and the hex
                    // and ASCII forms below are only logged.
                    message.obj = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                    mHandler.sendMessage(message);

                    byte[] rxBuffer = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                    AmOtaManager.getInstance().otaCmdResponse(rxBuffer);

                    String strReceivData = ConvertUtil.formatHex2String(rxBuffer);
                    Log.i(TAG, "ACTION_DATA_AVAILABLE = " + strReceivData);

                    strReceivData = ConvertUtil.convertHexToAscii(strReceivData);
                    Log.i(TAG, "ACTION_DATA_AVAILABLE_ASCALL = " + strReceivData);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_ONWRITE".equals(action)) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(SUGR_BLUETOOTH_DATA_ONWRITE);

                    // Tells AmOtaManager that the last GATT write finished.
                    AmOtaManager.getInstance().setGATTWriteComplete();
                }
            } else if ("com.example.bluetooth.le.ACTION_DEVICE_CONNECTED".equals(action)) {
                Log.d(TAG, "ACTION_DEVICE_CONNECTED");
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // nothing to do
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Only logs when the service's device has reached the bonded state.
                if (mBleService != null && mBleService.getBLEDevice() != null && BluetoothDevice.BOND_BONDED == mBleService.getBLEDevice().getBondState()) {
                    Log.d(TAG, "BOND_BONDED");
                }
            }
        }
    };

}
