/*
 * Walks the user through a firmware update for a connected Bluetooth device. It shows a details
 * page, checks the storage read permission, downloads the image from S3, compares its SHA-256 hash
 * with the one passed in the intent, and then hands the file to UpdateService together with the
 * BLE service and its characteristic. Progress and results come back through otaCallback, which
 * swaps pages with switchContent; mContent holds the visible fragment. A result that cannot be
 * shown while the screen is stopped is kept in otaProgress or mType, and onResume shows it later.
 * The OTA status callback, when one is set, is given a state code at start, on failure, on success
 * and on leaving.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.s3.SugrAWSS3Manager;
import com.quarinex.ivyapp.sugrsmartivy.main.update.UpdateService;
import com.quarinex.ivyapp.sugrsmartivy.util.SHAUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NewVersionActivity extends BaseActivity {

    private FragmentManager fm;
    private Fragment mContent;
    /**
     * Tags used both when adding pages and when finding them again after a restore, indexed by the
     * index argument of switchContent: 0 is the details page, 1 the download page and 2 the result
     * page.
     */
    private String[] tags = new String[]{"newversion", "downloading", "succussorfailed"};
    /**
     * Last percentage reported by the update, kept so onResume can show the success page if 100
     * arrived while the screen was stopped.
     */
    private int otaProgress;
    /**
     * True between onStop and onStart; while it is set, a progress of 100 does not switch pages
     * and stays in otaProgress for onResume.
     */
    private boolean isStop;
    private String TAG = "NewVersionActivity";


    private String mUpdateUrl;
    private String mSelectedFile;
    private String downloadId;
    private String mFWHash;
    private String mUpdateNote;
    private String mFWVersion;
    /**
     * Result type waiting for onResume to show, or -1 when there is none; it starts from the
     * intent extra "type", the failure path sets 2 or 3, and showDownloadFailed sets 4 when its
     * page switch throws.
     */
    private int mType = -1;
    private boolean isRetry;
    private UpdateService updateService;
    private BLEPripheralManager blePripheralManager;
    /**
     * Subscription for the delayed connection check after a failure, disposed in onDestroy.
     */
    private Disposable inquire;

    private AmOtaManager.AmotaCallback otaCallback = new AmOtaManager.AmotaCallback() {
        @Override
        public void updateStart() {
            // Clears any pending result so an earlier failure type is not shown on the next resume
            // while a new run is in progress.
            mType = -1;
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(0);
            }
        }

        @Override
        public void progressUpdate(final int progress) {
            // The work runs on the UI thread because it touches fragments and views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "progress = " + progress + ",current Thread:" + Thread.currentThread().getName());
                    if (mContent instanceof DownloadFragment) {
                        ((DownloadFragment) mContent).setProgress(progress);
                    }
                    // Stored before the isStop check so that a 100 reached while stopped is still
                    // seen by onResume.
                    otaProgress = progress;
                    if (!isStop) {
                        // Example: progress 100 with the screen visible shows the result page with
                        // type 1 and resets otaProgress to 0, so onResume does not show it again;
                        // with the screen stopped, otaProgress stays 100 and onResume shows the
                        // page instead.
                        if (progress == 100) {
                            SuccessOrFailedFragment successOrFailedFragment = new SuccessOrFailedFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("type", 1);
                            successOrFailedFragment.setArguments(bundle);

                            switchContent(mContent, successOrFailedFragment, 2);
                            otaProgress = 0;
                        }
                    }

                }
            });
        }

        //升级失败
        @SuppressLint("CommitTransaction")
        @Override
        public void updateFailed(int errorCode) {
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(-2);
            }

            if (getFragmentManager() == null) {
                return;
            }

            if (getFragmentManager().beginTransaction() != null) {

                // Waits one second, then reads the BLE service state: connected gives type 3,
                // anything else gives 2. mType is set before the page switch, and if switchContent
                // throws inside accept, RxJava sends the exception to the error consumer while
                // mType keeps the type for onResume.
                inquire = Observable.timer(1, TimeUnit.SECONDS).flatMap(new Function<Long, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(Long aLong) throws Exception {
                        boolean isConnected = BLEPripheralManager.getInstance().getmBleService().getServiceState() == BluetoothProfile.STATE_CONNECTED;

                        if (isConnected) {
                            mType = 3;
                            return Observable.just(3);
                        }
                        mType = 2;
                        return Observable.just(2);

                    }

                }).observeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer type) throws Exception {
                        Log.d(TAG, "robin time : " + type);

                        SuccessOrFailedFragment successOrFailedFragment = new SuccessOrFailedFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt("type", type);


                        successOrFailedFragment.setArguments(bundle);

                        switchContent(mContent, successOrFailedFragment, 2);
                        // Cleared only after the page has been switched, so onResume does not show
                        // the same result a second time.
                        mType = -1;

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });


            }
        }

        //升级成功
        @Override
        public void updateSuccess() {
            mType = -1;
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(-1);
            }

            // mSelectedFile was set by the download handler just before the update started; the
            // downloaded image is removed only on success.
            File file = new File(mSelectedFile);
            if (file.delete()) {
                Log.i(TAG, "updateSuccess:delete file " + mSelectedFile);
            }

        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to UpdateService's LocalBinder, so the service must run in this
            // process; updateService stays null until this callback runs.
            UpdateService.LocalBinder binder = (UpdateService.LocalBinder) service;
            updateService = binder.getService();
            Log.d("robin 2019/4/16", "onServiceConnected(UpdateProgressDialog.java:62)-->> isRetry :" + NewVersionActivity.this.isRetry);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_new_version);
        setNoMenu();
        // stateCheck passes these fields to the details page, so the intent extras must be read
        // before stateCheck runs in onCreate.
        initData();
        Log.d("robin 2019/6/25", "initView(NewVersionActivity.java:85)-->>");


    }

    private void initData() {
        mUpdateUrl = getIntent().getStringExtra("updateUrl");
        mFWHash = getIntent().getStringExtra("FWHash");
        mUpdateNote = getIntent().getStringExtra("updateNote");
        mFWVersion = getIntent().getStringExtra("FWVersion");
        // A missing extra gives -1, meaning there is no result page to show on resume.
        mType = getIntent().getIntExtra("type", -1);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "mUpdateUrl:" + mUpdateUrl);
        if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
            AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(0);
        }

        blePripheralManager = BLEPripheralManager.getInstance();
        // Builds the details page on a fresh start, or re-shows the restored pages after
        // recreation.
        stateCheck(savedInstanceState);

        //绑定service
        bindService(new Intent(this, UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing inquire stops a pending connection check from switching pages on a destroyed
        // activity; serviceConnection is unbound first and then dropped.
        if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
            AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(-1);
        }
        unbindService(serviceConnection);
        serviceConnection = null;
        if (inquire != null) {
            inquire.dispose();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStop = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("robin 2019/6/25", "onResume(NewVersionActivity.java:131)-->>");
        // Shows a success page that arrived while the screen was stopped; otaProgress only stays
        // at 100 when progressUpdate saw isStop set.
        if (otaProgress == 100) {
            SuccessOrFailedFragment successOrFailedFragment = new SuccessOrFailedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            successOrFailedFragment.setArguments(bundle);

            switchContent(mContent, successOrFailedFragment, 2);
            otaProgress = 0;
        }

        // Shows a result recorded while no page switch happened, or the type passed in the intent.
        if (mType != -1) {
            SuccessOrFailedFragment successOrFailedFragment = new SuccessOrFailedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", mType);
            successOrFailedFragment.setArguments(bundle);
            switchContent(mContent, successOrFailedFragment, 2);
            mType = -1;
        }


    }

    /**
     * Makes to the visible page and hides from. A page is added under tags[index] the first time
     * and only shown after that, and nothing happens when to is already current. Every real switch
     * makes the back control visible again.
     */
    public void switchContent(Fragment from, Fragment to, int index) {
        if (getSupportFragmentManager() == null) {
            return;
        }

        // Compares references, so each new result fragment counts as a different page and is added
        // again under the same tag.
        if (mContent != to) {
            mContent = to;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                // Hide the current fragment and add the target fragment
                //动态隐藏--显示
                ft.hide(from).add(R.id.container, to, tags[index]).commit();
            } else {
                // Hide the current one and display the target fragment
                ft.hide(from).show(to).commit();
            }

            findViewById(R.id.common_left).setVisibility(View.VISIBLE);
        }
    }

    /**
     * On a fresh start it builds the details page from the intent fields and adds it under
     * tags[0]. After recreation the fragment manager restores the pages itself, so they are found
     * by tag, the details page is shown, the others are hidden, and mContent points at the details
     * page again.
     */
    private void stateCheck(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            NewVersionFragment fragment = new NewVersionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("updateUrl", mUpdateUrl);
            bundle.putString("updateNote", mUpdateNote);
            bundle.putString("FWHash", mFWHash);
            bundle.putString("FWVersion", mFWVersion);
            fragment.setArguments(bundle);
            mContent = fragment;
            transaction.add(R.id.container, mContent, tags[0]);
            transaction.commit();
        } else {
            NewVersionFragment newVersionFragment = (NewVersionFragment) getSupportFragmentManager().findFragmentByTag(tags[0]);
            DownloadFragment downloadFragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(tags[1]);
            SuccessOrFailedFragment successOrFailedFragment = (SuccessOrFailedFragment) getSupportFragmentManager().findFragmentByTag(tags[2]);
            // Pages not opened before the restore are not there to hide.
            mContent = newVersionFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().show(newVersionFragment);
            if (downloadFragment != null) {
                transaction.hide(downloadFragment);
            }
            if (successOrFailedFragment != null) {
                transaction.hide(successOrFailedFragment);
            }
            transaction.commit();
        }

    }

    //检查权限
    public void onUpdate() {

        // Entry point from NewVersionFragment; the download starts only once the read permission
        // is held.
        checkPermissionReadStorage();

    }

    //升级
    public void update() {
        //下载
        downLoadS3File(mUpdateUrl);
        // The back control is hidden after switchContent because switchContent makes it visible;
        // reversing the order would leave it shown during the download.
        switchContent(mContent, new DownloadFragment(), 1);
        findViewById(R.id.common_left).setVisibility(View.GONE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request code 1 matches both requestPermissions calls in checkPermissionReadStorage; a
        // refusal only shows a toast and stays on the details page.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                update();
            } else {
                Toast.makeText(this, "We Need permission Storage", Toast.LENGTH_SHORT).show();
            }

        }
    }


    //检查读区内存卡权限
    public void checkPermissionReadStorage() {

        // Both branches ask for the same permission and the answer arrives in
        // onRequestPermissionsResult; when it is already granted, update runs straight away.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {


            update();

        }

    }


    public void reconnectDevice(){
        // Reconnects to the device name and address recorded by the OTA manager, then closes this
        // screen.
        Intent intent = ReconnectDevicesActivity.getReconnectIntent(this, AmOtaManager.getInstance().getOtaDeviceName(), AmOtaManager.getInstance().getOtaDeviceAddress());
        startActivity(intent);
        finish();
    }

    //跳至alexa设备列表
    public void goToAlexa() {

        final PackageManager packageManager = getPackageManager();
        // If an app is installed for that package, a web link is opened with ACTION_VIEW and the
        // status callback gets 888; otherwise the store listing for the package is opened.
        Intent intent = packageManager.getLaunchIntentForPackage("com.amazon.dee.app");
        if (intent != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway"));
            startActivity(intent);
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(888);
            }

        } else {
            final Intent googlePlay = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.CHINA, "https://play.google.com/store/apps/details?id=%s", "com.amazon.dee.app")));
            startActivity(googlePlay);
        }

    }


    /* 根据url下载文件 */
    private void downLoadS3File(String url) {
        // The progress callback only records the transfer id. Completion checks the hash and
        // starts the update, while errors and a missing network show the failure page.
        SugrAWSS3Manager.getInstance().downLoadS3File(url, new SugrAWSS3Manager.SugrS3ManagerDownloadListener() {
            @Override
            public void onProgressChange(String id, int downloadProgress) {
                downloadId = id;
                Log.d(TAG,"update--Progress " + downloadProgress);
            }

            @Override
            public void onStateChanged(String id, TransferState state, String filePathStr) {
                // Only COMPLETED is acted on; other transfer states are ignored.
                if (state == TransferState.COMPLETED) {
                    File file = new File(filePathStr);
                    if (file.exists()) {
                        Log.d(TAG,"Completed-filePath:" + filePathStr);
                        downloadId = id;
                        try {
                            String SHA256Checksum = SHAUtil.getSHA256Checksum(filePathStr);
                            // Exact string comparison: a null mFWHash, or a hash in a different
                            // letter case or format from SHAUtil's output, counts as a mismatch
                            // and shows the failure page.
                            if (!SHA256Checksum.equals(mFWHash)) {
                                Log.i(TAG,"SHA256Checksum failed ");
                                showDownloadFailed();
                                return;
                            }
                            mSelectedFile = filePathStr;

                            if (getSupportFragmentManager() != null) {
                                // An exception from hashing or starting the update shows the
                                // download failure page.
                                updateService.startUpdate(mSelectedFile, blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar(), otaCallback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDownloadFailed();

                        }
                    } else {
                        Log.e(TAG,"File not exists " + filePathStr);
                    }
                }
            }

            @Override
            public void onError(String id, Exception ex) {
                Log.e(TAG,"Download File Error ");
                showDownloadFailed();
            }

            @Override
            public void onNetworkNOTAvailable() {
                Log.e(TAG,"on network available");
                showDownloadFailed();
            }
        });
    }


    /**
     * Shows the result page with type 4. If the switch throws, 4 is kept in mType so onResume can
     * show the page.
     */
    private void showDownloadFailed() {
        try {
            SuccessOrFailedFragment successOrFailedFragment = new SuccessOrFailedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            successOrFailedFragment.setArguments(bundle);

            switchContent(mContent, successOrFailedFragment, 2);
        } catch (Exception e) {
            mType = 4;
            e.printStackTrace();
        }

    }



    @Override
    public void setOnBackClickListener() {
        // Reports -1, then opens the main screen on the my_device tab with the name and address
        // from this activity's intent before the base back handling runs.
        if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
            AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(-1);
        }
        Log.d(TAG, "setOnBackClickListener : " + getIntent().getStringExtra("tag_name") + ", " + getIntent().getStringExtra("tag_address"));
        startActivity(MainActivity.getMainIntent(this, "my_device", getIntent().getStringExtra("tag_name"), getIntent().getStringExtra("tag_address")));
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back control.
        setOnBackClickListener();
    }
}
