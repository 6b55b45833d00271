/*
 * Runs a firmware update over BLE through the bound UpdateService and shows its progress.
 * onViewCreated binds the service. Once it connects, the service starts the update with the
 * firmware path, the BLE service and its OTA characteristic, and reports back through otaCallback.
 * The callback moves the bar, sends state codes to the host activity (0 start, -1 success or
 * cancel, -2 failure) and opens the success or failure dialog. isStop, otaProgress and mType let
 * onResume show a result that arrived while the dialog was stopped.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseDialogFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * the class description：升级进度条
 */
public class UpdateProgressDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "UpdateProgressDialog";

    /**
     * The progress value taken as a finished update; reaching it opens the success dialog.
     */
    public static final int MAX = 100;
    private ProgressBar progressBar;
    private BLEPripheralManager blePripheralManager;
    private UpdateService updateService;
    /**
     * Set in onStop and cleared in onStart. The retry thread, the progress runnable and the
     * failure timer read it, so no dialog is shown and no delayed update starts while the dialog
     * is stopped.
     */
    private boolean isStop = false;
    /**
     * -1 means no pending failure. 1 or 2 is the failure type written by the updateFailed timer;
     * either the timer's subscriber or onResume then shows it.
     */
    private int mType = -1;
    /**
     * Taken from the host activity, which must implement OTAStatusCallback or the cast in
     * onCreateView throws.
     */
    private OTAStatusCallback otaStatusCallback;
    private String mSelectedFile;
    private boolean isRetry;

    /**
     * Subscription of the failure timer. It is non-null whenever mType holds 1 or 2, because only
     * that timer sets those values.
     */
    private Disposable inquire;
    /**
     * Last progress applied on the main thread. onResume checks it to catch a completion that
     * happened while the dialog was stopped.
     */
    private int otaProgress;


    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            updateService = ((UpdateService.LocalBinder) service).getService();
            Log.d("devuser 2019/4/16", "onServiceConnected(UpdateProgressDialog.java:62)-->> isRetry :" +isRetry);
            if (isRetry) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(TAG, "onServiceConnected: ");
                            TimeUnit.SECONDS.sleep(8);//延时8s,如果页面退出，不启动升级
                            if (!isStop) {
                                // isStop is read when the delay ends, so the update still starts
                                // if the dialog was resumed before the 8 seconds ran out.
                                updateService.startUpdate(mSelectedFile, blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar(), otaCallback);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // The first attempt starts right away, on the main thread where ServiceConnection
                // callbacks run.
                updateService.startUpdate(mSelectedFile, blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar(), otaCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public static UpdateProgressDialog newDialog(String firmwarePath) {
        return newDialog(firmwarePath, false);
    }

    public static UpdateProgressDialog newDialog(String firmwarePath, boolean isRetry) {
        UpdateProgressDialog dialog = new UpdateProgressDialog();
        Bundle bundle = new Bundle(2);
        bundle.putString("tag_path", firmwarePath);
        bundle.putBoolean("tag_isretry", isRetry);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.progress_dialog,container, false);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        this.progressBar = rootView.findViewById(R.id.common_progress);
        blePripheralManager = BLEPripheralManager.getInstance();
        otaStatusCallback = (OTAStatusCallback) getActivity();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mSelectedFile = getArguments().getString("tag_path");
        this.isRetry = getArguments().getBoolean("tag_isretry");
        Log.d("devuser 2019/4/16", "onViewCreated(UpdateProgressDialog.java:107)-->> isRetry? " +isRetry);
        // Bound through the activity, which onDestroy also uses to unbind. BIND_AUTO_CREATE
        // creates the service if needed, and the update starts only in onServiceConnected.
        getActivity().bindService(new Intent(getContext(), UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "onViewCreated: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
        this.isStop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: progress reaches 100 while the app is in the background. progressUpdate records
        // otaProgress = 100 but skips the dialog because isStop is true, so the success dialog
        // appears here on return.
        if (otaProgress == MAX) {
            new UpdateSuccessDialog().show(getFragmentManager(),null);
            dismiss();
        }

        // A failure type still set here means the timer's subscriber has not shown its dialog, for
        // example because isStop made it return early.
        if (mType != -1) {
            //有失败
            // The timer's own delivery may still be queued; it must not show a second dialog.
            inquire.dispose();
            UpdateFailedDialog.newDialog(mSelectedFile, mType).show(getFragmentManager(), null);
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        this.isStop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Pairs with the bind in onViewCreated. onDestroy runs before the fragment detaches, so
        // getActivity is still available.
        getActivity().unbindService(serviceConnection);
        // A failure dialog still waiting on its timer is for this dialog only.
        if (inquire != null) {
            inquire.dispose();
        }
        this.otaCallback = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            Log.d(TAG, "execute cancel click ");
            //停止升级
            // Before the service has bound, no update has started, so there is nothing to stop.
            if (updateService != null) {
                // Stops the transfer on the same BLE service and characteristic the update was
                // started with.
                updateService.stopUpdate(blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar());
            }
            //停止service
            getActivity().stopService(new Intent(getContext(), UpdateService.class));
            // Reports -1, the same code used after a successful update.
            otaStatusCallback.onStateChanged(-1);
            dismiss();
        }
    }

    private AmOtaManager.AmotaCallback otaCallback = new AmOtaManager.AmotaCallback() {
        @Override
        public void updateStart() {
            mType = -1;
            if (otaStatusCallback != null) {
                otaStatusCallback.onStateChanged(0);
            }
        }

        @Override
        public void progressUpdate(final int progress) {
            if (getActivity() == null){
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "progress = " + progress + ",current Thread:" + Thread.currentThread().getName());
                    progressBar.setProgress(progress);
                    otaProgress = progress;
                    if (!isStop && progress == MAX) {
                        new UpdateSuccessDialog()
                                .show(getFragmentManager() , null);
                        dismiss();
                    }

                }
            });
        }

        @Override
        @SuppressLint("CommitTransaction")
        public void updateFailed(final int errorCode) {
            // Reported before the fragment manager check, so the host learns of the failure even
            // when no dialog can be shown.
            if (null != otaStatusCallback) {
                otaStatusCallback.onStateChanged(-2);
            }
            if (getFragmentManager() == null) {
                return;
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (transaction != null) {
                //延时1S后根据连接状态决定失败类型：已连接为2(重试)，否则为1(重连)
                inquire = Observable.timer(1, TimeUnit.SECONDS)
                        .flatMap(aLong -> {
                            // Runs on the computation scheduler used by Observable.timer, so mType
                            // is written off the main thread.
                            if (BLEPripheralManager.getInstance().getmBleService().getServiceState() == BluetoothProfile.STATE_CONNECTED){
                                mType = 2;
                                return Observable.just(2);
                            }
                            mType = 1;
                            return Observable.just(1);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer type) throws Exception {
                                Log.d(TAG, "devuser time : " + type);
                                // While stopped, the state may already be saved; onResume shows
                                // the failure from mType instead.
                                if (isStop) {
                                    return;
                                }
                                // Example: the link dropped within the second, so type is 1 and
                                // the dialog offers reconnect. mType then goes back to -1, so
                                // onResume does not show the failure again.
                                UpdateFailedDialog.newDialog(mSelectedFile, type)
                                        .show(getFragmentManager() , null);
                                dismiss();
                                mType = -1;
                            }
                        });
            }
        }

        @Override
        public void updateSuccess() {
            mType = -1;
            if (null != otaStatusCallback) {
                otaStatusCallback.onStateChanged(-1);
            }
            // The downloaded firmware file is removed after success. A failed delete is silent.
            File file = new File(mSelectedFile);
            if (file.delete()) {
                Log.i(TAG, "updateSuccess:delete file " + mSelectedFile);
            }
        }

    };
}
