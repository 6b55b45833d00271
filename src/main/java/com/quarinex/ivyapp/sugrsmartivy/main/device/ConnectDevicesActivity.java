/*
 * Connects over Bluetooth LE to the device whose name and address arrive in the launching intent,
 * records it in the local device tables, reads its firmware version and asks a server for newer
 * firmware. It then opens NewVersionActivity either with the update details or with a type code: 1
 * when no update Url comes back or the request fails, 2 when the link cannot be made. onResume
 * starts the connection and arms a 30-second timer. BLE events reach MyHandler, which stores the
 * device on connect, retries on disconnect and parses version replies, while AmOtaManager reports
 * status changes through onStatusChanged. The fields isFirst, search, retryCount and mVersion are
 * shared between the handler, the timer and the HTTP callbacks.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;
import com.quarinex.ivyapp.sugrsmartivy.util.ConvertUtil;
import com.quarinex.ivyapp.sugrsmartivy.util.http.HttpManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDevicesActivity extends LoadingDevicesActivity implements AmOtaConnectCallBack {
    public static final String TAG = "ConnectDevicesActivity";
    private BLEPripheralManager blePripheralManager;
    private String mDeviceName, mDeviceAddress;
    private MyHandler myHandler;
    /**
     * The pending 30-second timeout. It is disposed when a data packet arrives, on system back, on
     * status 2, in onDestroy, and before onResume arms a new one.
     */
    private Disposable search;
    /**
     * Set to false only once the update screen has been launched with a firmware Url; from then on
     * the data case ignores every packet.
     */
    private boolean isFirst = true;
    /**
     * The firmware request in flight, kept so that onDestroy can cancel it.
     */
    private Call call;
    /**
     * Set when the connected device's name was found in historyDevice and that row was removed.
     */
    private boolean isExsitHistory;
    /**
     * True between onStop and the next onResume; disconnect events in that window are not retried.
     */
    private boolean isActivityStop;
    /**
     * retryCount counts the reconnects made after disconnects and is checked against a cap of 10
     * in MyHandler.
     */
    private int retryCount = 0, searchRetryCount = 0;
    /**
     * Collects version text from devices with no protocol version, across several packets, until
     * it passes the completeness check in MyHandler.
     */
    private StringBuffer mVersion = new StringBuffer("");

    /**
     * onResume reads these same tag_name and tag_address keys, so the two must stay in step.
     */
    public static Intent getConnectIntent(Context context, String tagName, String tagAddress) {
        Intent intent = new Intent(context, ConnectDevicesActivity.class);
        intent.putExtra("tag_name", tagName);
        intent.putExtra("tag_address", tagAddress);
        return intent;
    }

    @Override
    protected void initView() {
        super.initView();
        loadingTv.setText(R.string.connect);
        // The handler created here is the one onResume passes to bleInitialize, so it must exist
        // before the first connection attempt.
        myHandler = new MyHandler(this);
        blePripheralManager = BLEPripheralManager.getInstance();
        blePripheralManager.init(getApplicationContext());
        findViewById(R.id.clt_loading_scanner).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (search != null) {
            search.dispose();
        }
        if (call != null) {
            call.cancel();
        }
        myHandler = null;
        // Clearing the callback stops AmOtaManager from calling onStatusChanged on this destroyed
        // screen.
        AmOtaManager.getInstance().setAmOtaConnectCallBack(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityStop = false;

        // The extras are read again on every resume, so returning to this screen reconnects to the
        // same device.
        mDeviceAddress = getIntent().getStringExtra("tag_address");
        mDeviceName = getIntent().getStringExtra("tag_name");
        // AmOtaManager keeps the target name and address so that later screens can reach the same
        // device.
        AmOtaManager.getInstance().setOtaDeviceAddress(mDeviceAddress);
        AmOtaManager.getInstance().setOtaDeviceName(mDeviceName);

        // Without Bluetooth this screen hands over to type 2 and neither connects nor arms the
        // timer.
        if (!BLEPripheralManager.getInstance().bleInitialize(myHandler)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NewVersionActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);
            finish();
            return;
        }
        // The previous timer is disposed so that repeated resumes do not leave two timeouts
        // running.
        if (search != null) {
            search.dispose();
        }
        AmOtaManager.getInstance().setAmOtaConnectCallBack(this);
        // Any existing link is closed first, so each resume starts its own connection attempt.
        BLEPripheralManager.getInstance().getmBleService().close();
        BLEPripheralManager.getInstance().connect(mDeviceAddress,null);
        // If nothing disposes it within 30 seconds, the link is closed and the screen hands over
        // to NewVersionActivity with type 2, the same path as a failed connection.
        search = Observable.timer(30, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                BLEPripheralManager.getInstance().getmBleService().close();
                Log.e("ivydev 2019/4/18", "accept(ConnectDevicesActivity.java:94)-->> ");
                search.dispose();
                Intent intent = new Intent(ConnectDevicesActivity.this, NewVersionActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The toolbar back button closes the link and opens MainActivity on my_device before the base
     * handling runs.
     */
    @Override
    public void setOnBackClickListener() {
        BLEPripheralManager.getInstance().getmBleService().close();
        startActivity(MainActivity.getMainIntent(this, "my_device"));
        super.setOnBackClickListener();
    }

    /**
     * Unlike the toolbar path, this one also disposes the timer and does not call super.
     */
    @Override
    public void onBackPressed() {
        if (search != null) {
            search.dispose();
        }
        BLEPripheralManager.getInstance().getmBleService().close();
        startActivity(MainActivity.getMainIntent(this, "my_device"));
    }

    @Override
    public void onStatusChanged(final int type) {
        // The work is posted to the UI thread because it starts activities. Only type 2 is acted
        // on: it cancels the timeout, closes the link and hands over with type 2. MyHandler calls
        // this with 2 for the 0x06 connected reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == 2) {
                    if (search != null) {
                        search.dispose();
                    }
                    BLEPripheralManager.getInstance().getmBleService().close();
                    Intent intent = new Intent(ConnectDevicesActivity.this, NewVersionActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }


    //=================================================================================================================================================================

    private void getFireWareHttpPost(boolean isBeta, String appVersion) {
        // The version must have exactly five dot-separated parts, and the fourth must parse as an
        // int; otherwise nothing is asked. Example: "a.b.c.3.d" gives versionCode 3, which is
        // odd, so the fixed version is sent instead.
        String[] array = appVersion.split("\\.");
        Log.i(TAG, "array_length: " + array.length);
        if (array.length != 5) {
            return;
        }
        int versionCode;
        try {
            versionCode = Integer.parseInt(array[3]);
        } catch (NumberFormatException e) {
            return;
        }
        Log.i(TAG, "versionCode: " + versionCode);
        // odd version codes query a fixed firmware version
        if (versionCode % 2 == 1) {
            appVersion = "SSQ11-11.108.0.0.999";
        }
        if (TextUtils.isEmpty(appVersion)) {
            return;
        }
        try {
            // The body carries protocol, sn, type ("beta" when isBeta is true, otherwise "www")
            // and sVersion. The reply's Url then decides which screen follows.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("protocol", "3.0");
            jsonObject.put("sn", "IY01929bad926");
            jsonObject.put("type", isBeta ? "beta" : "www");
            jsonObject.put("sVersion", appVersion);
            Log.i(TAG, "jsonObject: " + jsonObject.toString());

            // The returned Call is stored so that onDestroy can cancel it. Screen changes inside
            // the callbacks are posted with runOnUiThread.
            call = HttpManager.postSecurity("GetLastFirmware", jsonObject.toString(), new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailed: " + e.getMessage());

                    // A failed request opens the update screen with type 1.
                    Intent intent = new Intent(ConnectDevicesActivity.this, NewVersionActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed whatever the HTTP status. An empty body is handled as a
                    // failed request.
                    String urlbody = response.body().string();
                    Log.i(TAG, "onResponse: " + urlbody);
                    if (TextUtils.isEmpty(urlbody)) {
                        onFailure(call, new IOException("empty body"));
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(urlbody);
                        final String mUpdateUrl = jsonObject.optString("Url", "");
                        final String mUpdateNote = jsonObject.optString("RNote", "");
                        final String mFWHash = jsonObject.optString("Hash", "");
                        final String mFWVersion = jsonObject.optString("SVersion", "");//FW 版本号
                        Log.i(TAG, "Url: " + mUpdateUrl);
                        // No Url means there is no firmware to offer, so the screen hands over
                        // with type 1 and finishes.
                        if (TextUtils.isEmpty(mUpdateUrl)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(ConnectDevicesActivity.this, NewVersionActivity.class);
                                    intent.putExtra("type", 1);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {

                            // Device writes happen only when the service and its OTA
                            // characteristic both exist; the hand-over below runs either way.
                            if (blePripheralManager.getmBleService() != null && blePripheralManager.getmBleService().getmAmotaRxChar() != null) {
                                String SVersion = jsonObject.optString("SVersion", "");
                                final String hexStr = ConvertUtil.str2HexStr(SVersion);
                                Log.i(TAG, "--hexStr--str2HexStr: " + hexStr);
                                // The Url is split on underscores, and its fourth field, when
                                // present, is stored as the firmware protocol version; a
                                // non-numeric field stores -1. Example: "a_b_c_2" stores 2, while
                                // a Url with three or fewer fields leaves the stored value
                                // unchanged.
                                final String[] urlItem = mUpdateUrl.split("_");
                                Log.d(TAG, Arrays.toString(urlItem));
                                if (urlItem.length > 3) {
                                    try {
                                        AmOtaManager.getInstance().setOtaFWProtocolVersion(Integer.parseInt(urlItem[3]));
                                    } catch (Exception e) {
                                        AmOtaManager.getInstance().setOtaFWProtocolVersion(-1);
                                        e.printStackTrace();
                                    }
                                }
                                Log.d(TAG, "DeviceProtocolVersion:" + AmOtaManager.getInstance().getDeviceProtocolVersion());

                                // Devices that reported no protocol version are sent the server's
                                // SVersion as hex-encoded bytes.
                                if (AmOtaManager.getInstance().getDeviceProtocolVersion() < 0) {
                                    AmOtaManager.getInstance().sendVersionData(blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar(), ConvertUtil.hexStr2Bytes(hexStr));
                                }
                            }

                            // The update screen receives the Url, notes, hash, firmware version
                            // and the device identity. isFirst goes false so that later packets do
                            // not start a second request.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AmOtaManager.getInstance().setOtaDeviceAddress(mDeviceAddress);
                                    AmOtaManager.getInstance().setOtaDeviceName(mDeviceName);
                                    Intent intent = new Intent(ConnectDevicesActivity.this, NewVersionActivity.class);
                                    intent.putExtra("updateUrl", mUpdateUrl).putExtra("updateNote", mUpdateNote)
                                            .putExtra("FWHash", mFWHash).putExtra("FWVersion", mFWVersion)
                                            .putExtra("tag_name", mDeviceName)
                                            .putExtra("tag_address", mDeviceAddress);
                                    startActivity(intent);
                                    isFirst = false;
                                    finish();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON (an error page) is handled as a failed request.
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=================================================================================================================================================================
    static class MyHandler extends Handler {
        WeakReference<ConnectDevicesActivity> mActivityReference;

        MyHandler(ConnectDevicesActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConnectDevicesActivity activity = mActivityReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // connected
                case BLEPripheralManager.SUGR_BLUETOOTH_CONNECTED:
                    //创建我的设备数据库
                    TableOperate tableOperate = AppManager.getTableOperate();
                    DeviceBean device = new DeviceBean(activity.mDeviceName, activity.mDeviceAddress);
                    List<DeviceBean> myDeviceAll = tableOperate.queryAll("myDevice", DeviceBean.class);
                    List<DeviceBean> myDeviceQuery = tableOperate.query("myDevice", DeviceBean.class, "deviceName", activity.mDeviceName);
                    List<DeviceBean> historyQuery = tableOperate.query("historyDevice", DeviceBean.class, "deviceName", activity.mDeviceName);
                    // After this block, myDevice holds exactly one row, the connected device: an
                    // empty table gets an insert, otherwise the table is cleared and refilled. A
                    // historyDevice row with this device's name is deleted by address. Example:
                    // myDevice holds A and we connect to B; B's history row is removed, A is added
                    // to history unless a row with A's name is already there, and myDevice becomes
                    // B.
                    if (myDeviceAll == null || myDeviceAll.size() == 0) {
                        tableOperate.insert("myDevice", device);
                        if (historyQuery != null && historyQuery.size() != 0) {
                            activity.isExsitHistory = true;
                            tableOperate.delete("historyDevice", "deviceAddress", activity.mDeviceAddress);
                        }
                    } else {//若当前设备不在我的设备中，将原来的我的设备移入历史设备
                        if (myDeviceQuery == null || myDeviceQuery.size() == 0) {
                            Log.e("ivydev 2019/4/16", "handleMessage(MyHandler.java:104)-->>4");
                            if (historyQuery != null && historyQuery.size() != 0) {
                                Log.i(TAG, "2.2--TABLE_HISTORY_DEVICE--delete: " + activity.mDeviceName);
                                tableOperate.delete("historyDevice", "deviceAddress", activity.mDeviceAddress);
                            }
                            List<DeviceBean> query = tableOperate.query("historyDevice", DeviceBean.class, "deviceName", myDeviceAll.get(0).getDeviceName());
                            if (query == null || query.size() == 0) {
                                Log.i(TAG, "2.3--TABLE_HISTORY_DEVICE--insert: " + myDeviceAll.get(0).getDeviceName());
                                tableOperate.insert("historyDevice", new DeviceBean(myDeviceAll.get(0).getDeviceName(), myDeviceAll.get(0).getDeviceAddress()));
                            }
                        } else if (historyQuery != null && historyQuery.size() != 0) {
                            Log.i(TAG, "2.1--TABLE_HISTORY_DEVICE--delete: " + activity.mDeviceName);
                            activity.isExsitHistory = true;
                            tableOperate.delete("historyDevice", "deviceAddress", activity.mDeviceAddress);
                        }
                        Log.i(TAG, "3--TABLE_MY_DEVICE--insert: " + device.getDeviceName());
                        tableOperate.deleteAll("myDevice");
                        tableOperate.insert("myDevice", device);
                    }

                    //注册链接
                    activity.loadingTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.blePripheralManager.getmBleService().getmAmotaRxChar() != null)
                                AmOtaManager.getInstance().sendBleConnected(activity.blePripheralManager.getmBleService(), activity.blePripheralManager.getmBleService().getmAmotaRxChar());
                        }
                    }, 1000);
                    break;
                // disconnected
                case BLEPripheralManager.SUGR_BLUETOOTH_DISCONNECTED:
                    // Disconnects after onStop are ignored, so a screen in the background does not
                    // reconnect.
                    if (activity.isActivityStop) {
                        return;
                    }
                    // Up to 10 reconnects are tried. Example: with retryCount at 9, a disconnect
                    // raises it to 10 and reconnects; the next disconnect sees 10 and hands over
                    // with type 2 without retrying.
                    if (activity.retryCount >= 10) {
                        Intent intent = new Intent(activity, NewVersionActivity.class);
                        intent.putExtra("type", 2);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    if (activity.retryCount < 10) {
                        activity.retryCount++;
                        Log.d(TAG, "retry count " + activity.retryCount);
                        BLEPripheralManager.getInstance().getmBleService().close();
                        BLEPripheralManager.getInstance().connect(activity.mDeviceAddress,null);
                    }
                    break;

                // data available
                case BLEPripheralManager.SUGR_BLUETOOTH_DATA_AVAILABLE:
                    // While isFirst is true, any packet disposes the timeout, even one too short
                    // to parse.
                    if (!activity.isFirst) {
                        return;
                    }
                    if (activity.search != null) {
                        activity.search.dispose();
                    }
                    byte[] dataAvailable = (byte[]) msg.obj;
                    if (dataAvailable == null || dataAvailable.length < 3) {
                        return;
                    }
                    // Byte 2 holds the command code that both protocol branches compare against.
                    byte cmd = dataAvailable[2];
                    int protocolVersion = AmOtaManager.getInstance().getDeviceProtocolVersion();
                    // For protocol 1, a connected reply of exactly four bytes with 0x06 in byte 3
                    // raises status 2. A connected reply of five or more bytes with 0x00 and 0x01
                    // in bytes 3 and 4 asks the device for its version.
                    if (protocolVersion == 1) {
                        if (cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_BLE_CONNECTED)) {
                            if (dataAvailable.length > 3 && dataAvailable.length < 5 && dataAvailable[3] == 0x06) {
                                activity.onStatusChanged(2);
                            } else if (dataAvailable.length >= 5 && dataAvailable[3] == 0x00 && dataAvailable[4] == 0x01) {
                                AmOtaManager.getInstance().getVersion(activity.blePripheralManager.getmBleService(), activity.blePripheralManager.getmBleService().getmAmotaRxChar());
                            }
                        }
                        if (dataAvailable.length > 6) {
                            if (cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_FW_GET_VERSION)) {
                                // The text is built from byte 2 onward. Length bytes sit at index
                                // 5, then at 5+1+main and at that index+a+1, and the parts are cut
                                // one after another from the text. Example: main 4 and a 3 give a
                                // length index of 10, a text end of 7 and an x length index of 14,
                                // so x starts at text index 7.
                                String hexStr = ConvertUtil.formatHex2String(Arrays.copyOfRange(dataAvailable, 2, dataAvailable.length));
                                String versionConvert = ConvertUtil.convertHexToAscii(hexStr);
                                Log.i(TAG, "SUGR_BLUETOOTH_DATA_AVAILABLE--versionConvert: " + versionConvert);
                                // each version part is preceded by its length byte
                                int mainVersionLength = dataAvailable[5] & 0xff;
                                // The parse stops if the text is shorter than the main length it
                                // claims.
                                if (versionConvert == null || dataAvailable.length < mainVersionLength || versionConvert.length() < mainVersionLength) {
                                    return;
                                }
                                Log.i(TAG, "mainVersionLength " + mainVersionLength);
                                String mainVersion = versionConvert.substring(0, mainVersionLength);

                                AmOtaManager.getInstance().reset();
                                AmOtaManager.getInstance().addDevicesVersion(mainVersion);
                                int aVersionIndex = 5 + 1 + mainVersionLength;
                                if (aVersionIndex < dataAvailable.length) {
                                    int aVersionLength = dataAvailable[aVersionIndex] & 0xff;
                                    Log.i(TAG, "aVersionLength " + aVersionLength);
                                    // Each later part is read only if its length byte lies inside
                                    // the packet and its text fits; a part that fails this is
                                    // skipped, along with any part after it.
                                    int aVersionEnd = mainVersionLength + aVersionLength;
                                    if (aVersionEnd <= versionConvert.length()) {
                                        String aVersion = versionConvert.substring(mainVersionLength, aVersionEnd);
                                        Log.d(TAG, "aVersion:" + aVersion);
                                        AmOtaManager.getInstance().addDevicesVersion(aVersion);
                                        int xVersionIndex = aVersionIndex + aVersionLength + 1;
                                        if (xVersionIndex < dataAvailable.length) {
                                            int xVersionLength = dataAvailable[xVersionIndex] & 0xff;
                                            Log.i(TAG, "xVersionLength " + xVersionLength);
                                            if (aVersionEnd + xVersionLength <= versionConvert.length()) {
                                                String xVersion = versionConvert.substring(aVersionEnd, aVersionEnd + xVersionLength);
                                                AmOtaManager.getInstance().addDevicesVersion(xVersion);
                                                Log.d(TAG, "xVersion:" + xVersion);
                                            }
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(mainVersion)) {
                                    return;
                                }
                                // Only the main version is sent to the server.
                                activity.getFireWareHttpPost(MyDevicesFragment.isBeta, mainVersion);
                            }
                        }
                    }
                    // Devices with no protocol version send the version as text, possibly split
                    // over packets. A piece that differs from the whole accumulated text is
                    // appended. The request is made once the text contains SSQ11 and 999 and its
                    // length lies within VERSION_MIN_LENGTH to VERSION_MAX_LENGTH.
                    if (protocolVersion < 0) {
                        Log.d(TAG, "ivydev1");
                        if (cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_BLE_CONNECTED)) {
                            AmOtaManager.getInstance().getVersion(activity.blePripheralManager.getmBleService(), activity.blePripheralManager.getmBleService().getmAmotaRxChar());
                        }
                        Log.d(TAG, "ivydev2");
                        if (cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_FW_GET_VERSION)) {

                            Log.d(TAG, "ivydev3");
                            // Here the whole packet, command byte included, is converted to text.
                            String version = ConvertUtil.formatHex2String(dataAvailable);
                            version = ConvertUtil.convertHexToAscii(version);
                            Log.i(TAG, "SUGR_BLUETOOTH_DATA_AVAILABLE--versionConvert: " + version);
                            if (TextUtils.isEmpty(version)) {
                                return;
                            }
                            if (!version.equals(activity.mVersion.toString())) {
                                activity.mVersion.append(version);
                            }
                            Log.i(TAG, "version = " + activity.mVersion.toString());
                            if (activity.mVersion.toString().contains("SSQ11") && activity.mVersion.toString().contains("999") && activity.mVersion.toString().length() >= MyDevicesFragment.VERSION_MIN_LENGTH && activity.mVersion.toString().length() <= MyDevicesFragment.VERSION_MAX_LENGTH) {
                                activity.getFireWareHttpPost(MyDevicesFragment.isBeta, activity.mVersion.toString());
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }

}
