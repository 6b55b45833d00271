package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEService;

/**
 * Bound service that runs the firmware transfer through AmOtaManager, which does the work on its
 * own thread and reports through the callback.
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    private final IBinder mBinder = new LocalBinder();
    /**
     * The callback registered for the last transfer. It is removed at the next start, so a caller
     * that starts again is not told twice.
     */
    private AmOtaManager.AmotaCallback mRegisteredCallback;
    /**
     * True from the start of a transfer until it reports success or failure.
     */
    private volatile boolean mRunning;

    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The callback of the last transfer leads to a screen that is gone with this service, so it
     * is dropped from AmOtaManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AmOtaManager.getInstance().removeAmotaCallbacks(mRegisteredCallback);
    }

    public void startUpdate(String file, BLEService bleService, BluetoothGattCharacteristic rxChar,
                            final AmOtaManager.AmotaCallback callback) {
        Log.i(TAG, "startUpdate: " + file);
        AmOtaManager amOtaManager = AmOtaManager.getInstance();
        if (mRegisteredCallback != null) {
            amOtaManager.removeAmotaCallbacks(mRegisteredCallback);
        }
        mRegisteredCallback = new AmOtaManager.AmotaCallback() {
            @Override
            public void progressUpdate(int progress) {
                callback.progressUpdate(progress);
            }

            @Override
            public void updateStart() {
                callback.updateStart();
            }

            @Override
            public void updateFailed(int reason) {
                mRunning = false;
                callback.updateFailed(reason);
            }

            @Override
            public void updateSuccess() {
                mRunning = false;
                callback.updateSuccess();
            }
        };
        mRunning = true;
        amOtaManager.amOtaStart(file, bleService, rxChar, mRegisteredCallback);
    }

    /**
     * Sends the cancel command once the packet in flight is answered. With no transfer running
     * there is nothing to cancel: AmOtaManager's stop waits for a packet answer that would never
     * come.
     */
    public void stopUpdate(BLEService bleService, BluetoothGattCharacteristic rxChar) {
        if (!mRunning) {
            Log.i(TAG, "stopUpdate: no transfer running");
            return;
        }
        mRunning = false;
        AmOtaManager.getInstance().sendStop(bleService, rxChar);
    }
}
