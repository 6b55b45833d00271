package com.quarinex.ivyapp.sugrsmartivy.main.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Bound service that holds the single GATT connection to the device. Connection events, received
 * data and write completions go out as the com.example.bluetooth.le.* broadcasts that
 * BLEPripheralManager listens for.
 */
@SuppressLint("MissingPermission")
public class BLEService extends Service {
    private static final String TAG = "BLEService";

    private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private final static String ACTION_DATA_ONWRITE = "com.example.bluetooth.le.ACTION_DATA_ONWRITE";
    private final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Ambiq AMOTA service: frames are written to RX, responses are notified on TX.
     */
    private final static UUID AMOTA_SERVICE_UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e1001");
    private final static UUID AMOTA_RX_CHAR_UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0001");
    private final static UUID AMOTA_TX_CHAR_UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0002");
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * AmOtaManager sends each packet as two frames of one payload, and a packet must fit the
     * device's 528-byte buffer, so the payload is capped at 264.
     */
    private static final int MAX_FRAME_PAYLOAD = 264;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private volatile BluetoothGattCharacteristic mAmotaRxChar;
    /**
     * One of the BluetoothProfile.STATE_* values, so 2 means connected.
     */
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The callback of the current connection. close() clears it, so late events of a closed
     * connection are dropped, as the platform does once a GATT client is closed.
     */
    private volatile GattCallback mGattCallback;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Fetches the adapter. False when the system has no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Starts a GATT connection; the result arrives as a broadcast. A connection already made or
     * under way to the same address is kept, any other one is closed first.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (mBluetoothGatt != null && mBluetoothDevice != null && address.equals(mBluetoothDevice.getAddress())
                && mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            return true;
        }
        close();
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid address: " + address);
            return false;
        }
        mBluetoothDevice = device;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        GattCallback callback = new GattCallback();
        mGattCallback = callback;
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, callback);
        }
        if (gatt == null) {
            mGattCallback = null;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        mBluetoothGatt = gatt;
        Log.d(TAG, "Trying to create a new connection to " + address);
        return true;
    }

    /**
     * Disconnects and releases the GATT client. No broadcast follows.
     */
    public void close() {
        mGattCallback = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mAmotaRxChar = null;
        mBluetoothDevice = null;
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public BluetoothDevice getBLEDevice() {
        return mBluetoothDevice;
    }

    public int getServiceState() {
        return mConnectionState;
    }

    public BluetoothGattCharacteristic getmAmotaRxChar() {
        return mAmotaRxChar;
    }

    /**
     * True when an adapter was obtained and Bluetooth is on.
     */
    public boolean getmBluetoothAdapter() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Writes a message (the Wi-Fi setup JSON) to the device's RX characteristic.
     */
    public boolean sendMessage(byte[] data) {
        return writeCharacteristic(mAmotaRxChar, data);
    }

    /**
     * Queues one write; completion is announced by ACTION_DATA_ONWRITE.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null || data == null) {
            Log.w(TAG, "writeCharacteristic: not connected");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType())
                    == BluetoothStatusCodes.SUCCESS;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Turns on notifications of the characteristic. True when the descriptor write was started, so
     * onDescriptorWrite will follow.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.w(TAG, "setCharacteristicNotification failed");
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (this != mGattCallback) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mAmotaRxChar = null;
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        /**
         * Keeps the AMOTA RX characteristic and enables TX notifications. The services broadcast
         * waits for the notification descriptor write, so the device can answer from then on.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != mGattCallback) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            BluetoothGattService service = gatt.getService(AMOTA_SERVICE_UUID);
            BluetoothGattCharacteristic txChar = null;
            if (service != null) {
                mAmotaRxChar = service.getCharacteristic(AMOTA_RX_CHAR_UUID);
                txChar = service.getCharacteristic(AMOTA_TX_CHAR_UUID);
            } else {
                Log.w(TAG, "AMOTA service not found");
            }
            if (txChar == null || !enableNotification(gatt, txChar)) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (this != mGattCallback) {
                return;
            }
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                Log.i(TAG, "notification enabled, status " + status);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (this != mGattCallback) {
                return;
            }
            // A failed write is not announced, so the writer runs into its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_ONWRITE);
            } else {
                Log.w(TAG, "onCharacteristicWrite status " + status);
            }
        }

        /**
         * Called by the platform from API 33 with the value of this notification.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (this != mGattCallback) {
                return;
            }
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (this != mGattCallback) {
                return;
            }
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (this != mGattCallback) {
                return;
            }
            // The ATT header takes 3 bytes of each MTU; 23 is the default MTU.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                AmOtaManager.setMaxPayload(Math.min(mtu - 3, MAX_FRAME_PAYLOAD));
            }
        }
    }
}
