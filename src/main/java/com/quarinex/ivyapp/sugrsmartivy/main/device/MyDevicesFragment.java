/*
 * Shows the current paired device, its firmware version and a list of earlier devices, and offers
 * a firmware update when the server reports one. initData reads the "myDevice" and "historyDevice"
 * tables and fills the views. While a Bluetooth link is up, it also asks the device for its
 * version. The reply arrives as a message on MyHandler, which assembles the version string and
 * passes it to getFireWareHttpPost. That request's callback stores the update URL, note, hash and
 * version in fields that the update button later hands to NewVersionActivity. Disconnect and
 * network messages reach the same handler, which moves the device into history or sends the
 * request again.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.base.OnItemClickListener;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.adapter.DevicesAdapter;
import com.quarinex.ivyapp.sugrsmartivy.main.bean.BluetoothBean;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;
import com.quarinex.ivyapp.sugrsmartivy.util.ConvertUtil;
import com.quarinex.ivyapp.sugrsmartivy.util.NetworkManager;
import com.quarinex.ivyapp.sugrsmartivy.util.TextClickableSpan;
import com.quarinex.ivyapp.sugrsmartivy.util.http.HttpManager;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives view clicks, history-list item clicks, taps on the span in the help text and delete
 * callbacks from the history adapter, all of which act on the same view and device fields.
 */
public class MyDevicesFragment extends BaseFragment implements View.OnClickListener, OnItemClickListener, TextClickableSpan.OnClickSpanListener,DevicesAdapter.OnDeleteDevicesListener {

    public static final String TAG = MyDevicesFragment.class.getSimpleName();
    /**
     * Used as a request code in onActivityResult, not as a result code: any result for request
     * 1001 reloads the data.
     */
    public static final int RESULT_CANCEL = 1001;

    /**
     * Created with the fragment and handed to the activity, the BLE manager and the network
     * manager, so every device and network event for this screen arrives through this one handler.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Static, so the beta or release choice is shared by every instance and survives the fragment
     * being replaced; it selects "beta" or "www" as the request type.
     */
    public static boolean isBeta = false;
    /**
     * Bounds on the length of the collected version text in the path for a negative device
     * protocol version; text from 20 to 24 characters long is accepted.
     */
    public static final int VERSION_MAX_LENGTH = 24;
    public static final int VERSION_MIN_LENGTH = 20;
    /**
     * hasMyDevice and hasHistoryDevice decide which sections initData shows; when both are false
     * the screen is replaced by the empty-state fragment.
     */
    private boolean hasMyDevice = false;
    private boolean hasHistoryDevice = false;
    private boolean isEdit;
    /**
     * Set by the delete button so the disconnect that follows does not copy the device back into
     * history; cleared again on each onResume.
     */
    private boolean isDelete = false;
    private MainActivity mainActivity;
    private BLEPripheralManager blePripheralManager;

    private FrameLayout deviceLayout;
    private TextView historyTv;
    private TextView noDeviceTv;
    private TextView devicesName;
    private TextView versionName;
    private TextView updateTv;
    private DevicesAdapter adapter;
    /**
     * Buffer in which the version reply is built up across one or more Bluetooth packets; it is
     * emptied once a complete version has been recognised and sent.
     */
    private StringBuffer version;
    private TableOperate tableOperate;
    private String mDeviceName;
    private String mDeviceAddress;
    private DeviceBean mDeviceBean;
    /**
     * Update details filled from the server response on the network thread and read by the update
     * button.
     */
    private String mUpdateUrl;
    private String mFWVersion;
    private String mFWHash;
    private String mUpdateNote;
    /**
     * Times of the last eight taps on the device header, allocated on the first tap and discarded
     * after each toggle.
     */
    private long[] mHits = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) context;
        if (mainActivity != null) {
            // Registers the handler with the activity so that messages it forwards reach this
            // fragment.
            mainActivity.setHandler(myHandler);


            mainActivity.setAddDeviceIsVisible(View.VISIBLE);
        }
    }

    /**
     * The flag is stored under "tag_state" and read back in initView. True puts the screen in edit
     * mode, with delete and done buttons and delete controls in the list.
     */
    public static MyDevicesFragment newFragment(boolean isEdit) {
        MyDevicesFragment fragment = new MyDevicesFragment();
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("tag_state", isEdit);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.my_devices;
    }

    @Override
    protected void initView(View view) {
        // The BLE manager is set up and given the handler before initData runs, because initData
        // queries its service to decide whether the saved device is still connected.
        blePripheralManager = BLEPripheralManager.getInstance();
        version = new StringBuffer();
        blePripheralManager.init(getActivity().getApplicationContext());
        blePripheralManager.bleInitialize(myHandler);
        // A missing argument bundle means normal, non-edit mode.
        isEdit = getArguments() != null  && getArguments().getBoolean("tag_state");
        view.findViewById(R.id.common_update).setOnClickListener(this);
        view.findViewById(R.id.common_delete).setOnClickListener(this);
        view.findViewById(R.id.common_done).setOnClickListener(this);
        view.findViewById(R.id.my_device).setOnClickListener(this);
        view.findViewById(R.id.common_delete).setVisibility(isEdit ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.common_done).setVisibility(isEdit ? View.VISIBLE : View.GONE);
        historyTv = view.findViewById(R.id.history);
        noDeviceTv = view.findViewById(R.id.text_none);
        deviceLayout = view.findViewById(R.id.frame_layout);
        devicesName = view.findViewById(R.id.common_name);
        versionName = view.findViewById(R.id.version_name);
        updateTv = view.findViewById(R.id.common_update);
        RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
        TextView textView = view.findViewById(R.id.text_view1);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView commonVersion = view.findViewById(R.id.common_version);
        commonVersion.setText(String.format(Locale.CHINA, "iOttie v%s", AppManager.getLocalVersionName(getContext())));
        textView.setHighlightColor(Color.TRANSPARENT);
        // The update button starts disabled and grey; it is enabled only when a firmware request
        // returns a non-empty URL.
        updateTv.setEnabled(false);
        updateTv.setText(R.string.up_to_date);
        setTextBackground(updateTv, ContextCompat.getColor(getContext(), R.color.gray_D2CFC7));
        versionName.setSelected(true);
        updateTv.setSelected(true);
        devicesName.setSelected(true);
        String text = getString(R.string.text_2);
        String clickText = getString(R.string.text_16);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        TextClickableSpan clickableSpan = new TextClickableSpan();
        clickableSpan.setOnClickSpanListener(this);
        clickableSpan.setColor(ContextCompat.getColor(getContext(), R.color.green_8CC63F));
        // The clickable part runs from the first occurrence of text_16 to the end of text_2, so
        // text_16 must occur in text_2: indexOf would give -1, and setSpan rejects a negative
        // start.
        ssb.setSpan(clickableSpan,
                ssb.toString().indexOf(clickText),
                ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        // The adapter gets both listeners: onItemClick for a tap on a history device and onDelete
        // when the adapter removes entries.
        adapter = new DevicesAdapter();
        adapter.showDelete(isEdit);
        adapter.setOnItemClickListener(this);
        adapter.setOnDeleteDevicesListener(this);
        recyclerView.setAdapter(adapter);
        // The tables are loaded only after every view and the adapter exist, since initData writes
        // to all of them.
        initData();
    }

    /**
     * Gives a TextView white text on a solid rounded background of the given colour with a 10 dp
     * corner radius; used to switch the update button between its grey and red states.
     */
    private void setTextBackground(TextView textView, int color) {
        textView.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Utils.dp2px(activity, 10f));
        textView.setBackground(drawable);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Clearing isDelete here means a disconnect after returning to the screen is again
        // recorded in history.
        isDelete = false;
        // Network availability is watched only while resumed, and events arrive on myHandler as
        // message 1 or 2; onPause removes the receiver again.
        NetworkManager.getInstance().init(getContext(),myHandler);



    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        NetworkManager.getInstance().unRegisterReceiver(getContext());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code RESULT_CANCEL reloads the device list and registers the network watcher
        // again, the same two steps the disconnect handler uses.
        if (requestCode == RESULT_CANCEL) {
            Log.i(TAG, "onActivityResult: ");
            initData();
            // Called directly rather than through the lifecycle, so it only repeats the body:
            // isDelete is cleared and the receiver is registered again.
            onResume();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after the fragment is detached are ignored, since each branch needs the
        // activity or the fragment manager.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        switch (v.getId()) {
            case R.id.common_delete:
                // Deleting removes only the current device; the history table is left as it is.
                AppManager.getTableOperate().deleteAll("myDevice");
                noDeviceTv.setVisibility(View.VISIBLE);
                deviceLayout.setVisibility(View.GONE);
                hasMyDevice = false;
                // Must be set before disconnecting, so the resulting SUGR_BLUETOOTH_DISCONNECTED
                // message is ignored instead of moving the device into history.
                isDelete = true;
                if (blePripheralManager.getmBleService() != null) {
                    ((MainActivity) getActivity()).disconnectDevice();
                    Log.i(TAG, "delete onClick: 断开连接");
                }
                break;
            case R.id.common_done:
                // Leaves edit mode by replacing this screen with a new instance created without
                // arguments, so isEdit is false there.
                getFragmentManager().beginTransaction().replace(R.id.common_frame, new MyDevicesFragment()).commit();
                break;
            case R.id.common_update:
                // mDeviceBean is only set by initData when a saved device exists.
                if (mDeviceBean == null)
                    return;
                AmOtaManager.getInstance().setOtaDeviceAddress(mDeviceBean.getDeviceAddress());
                AmOtaManager.getInstance().setOtaDeviceName(mDeviceBean.getDeviceName());
                Intent intent = new Intent(getActivity(), NewVersionActivity.class);
                // The four values come from the last firmware response; they are empty or null if
                // no response has been received yet.
                intent.putExtra("updateUrl", mUpdateUrl)
                .putExtra("updateNote",mUpdateNote)
                .putExtra("FWHash",mFWHash)
                .putExtra("FWVersion",mFWVersion);
                startActivity(intent);
                break;
            case R.id.my_device:
                // Eight taps within two seconds toggle between beta and release firmware checks
                if (mHits == null){
                    mHits = new long[8];
                }
                System.arraycopy(mHits, 1, mHits, 0,mHits.length - 1);
                // Shift the tap times left and store the newest one at the end
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                // mHits[0] holds the time of the eighth-last tap; while fewer than eight taps have
                // happened it is 0 and fails this test.
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
                    // Clearing the array means the next toggle needs eight new taps.
                    mHits = null;
                    isBeta = !isBeta;
                    Toast.makeText(getContext(),isBeta?"isBeta":"isRelease",Toast.LENGTH_SHORT).show();
                    // Reloading asks the device for its version again, which leads to a new
                    // firmware request of the chosen type.
                    initData();
                    onResume();
                }
                break;

                default:break;
        }
    }

    @Override
    public void onItemClick(View v, int position, BluetoothBean bluetoothBean) {
        if (bluetoothBean == null)
            return;
        // Flags the activity before opening the reconnect screen for the tapped history device's
        // name and address.
        mainActivity.setIsToAdd(true);
        startActivity(ReconnectDevicesActivity.getReconnectIntent(getContext(),bluetoothBean.getDeviceName(),bluetoothBean.getDeviceAddress()));
    }

    @Override
    public void onClickTextSpan(View view) {
        alexaDownloadBtnClick();
    }

    @Override
    public void onDelete(List<BluetoothBean> bluetoothBeanList) {
        // Only clears the flag when the list becomes empty; section visibility is not changed
        // here.
        if (bluetoothBeanList == null || bluetoothBeanList.size() == 0){
           hasHistoryDevice = false;
        }

    }


    /**
     * Static, and holds the fragment through a WeakReference, so the handler kept by the activity
     * and the managers does not keep a detached fragment alive. Messages that arrive after the
     * fragment is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<Fragment> mFragmentReference;

        MyHandler(Fragment fragment) {
            mFragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyDevicesFragment myDevicesFragment = (MyDevicesFragment) mFragmentReference.get();
            if (myDevicesFragment == null)
                return;
            switch (msg.what) {
                case BLEPripheralManager.SUGR_BLUETOOTH_DATA_AVAILABLE:
                    byte[] data = (byte[]) msg.obj;
                    // The command byte sits at index 2, so shorter packets are ignored.
                    if (data == null || data.length < 3)
                        return;
                    Log.d(TAG, "SUGR_BLUETOOTH_DATA_AVAILABLE:" + AmOtaManager.getInstance().getDeviceProtocolVersion());
                    byte cmd = data[2];

                    final int protocolV =  AmOtaManager.getInstance().getDeviceProtocolVersion();
                    // The device protocol version chooses the decoding: below zero the whole
                    // packet is read as text, 1 uses length-prefixed segments, and any other value
                    // is ignored.
                    if(protocolV < 0){

                        if (cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_FW_GET_VERSION)) {
                            String hex = ConvertUtil.formatHex2String(data);
                            String versionConvert = ConvertUtil.convertHexToAscii(hex);
                            Log.i(TAG, "SUGR_BLUETOOTH_DATA_AVAILABLE--versionConvert: " + versionConvert);
                            if (TextUtils.isEmpty(versionConvert))
                                return;
                            // Each new piece is appended unless it equals what is already
                            // buffered, so a repeated packet is not doubled.
                            if (!versionConvert.equals(myDevicesFragment.version.toString())) {

                                myDevicesFragment.version.append(versionConvert);
                            }
                            Log.i(TAG, "version = " + myDevicesFragment.version);
                            // The version is used only once the buffer contains both "SSQ11" and
                            // "999" and its length is between VERSION_MIN_LENGTH and
                            // VERSION_MAX_LENGTH; until then, later packets keep appending.
                            if (myDevicesFragment.version.toString().contains("SSQ11") && myDevicesFragment.version.toString().contains("999")
                                    && myDevicesFragment.version.toString().length() >= VERSION_MIN_LENGTH && myDevicesFragment.version.toString().length() <= VERSION_MAX_LENGTH) {
                                myDevicesFragment.versionName.setText(myDevicesFragment.version);
                                myDevicesFragment.getFireWareHttpPost(isBeta, myDevicesFragment.version.toString());
                                // Emptying the buffer after use lets the next version reply start
                                // fresh.
                                myDevicesFragment.version.delete(0, myDevicesFragment.version.length());
                            }
                        }
                    }else if(protocolV == 1){
                        // Byte 5 holds the main version length, so at least six bytes are needed.
                        if(data.length <= 5)
                            return;
                        if(cmd == AmOtaManager.getInstance().amOtaCmd2Byte(AmOtaManager.eAmotaCommand.AMOTA_CMD_FW_GET_VERSION)) {
                            // Decoding starts at byte 2, so the text covers the command byte and
                            // everything after it.
                            String hex = ConvertUtil.formatHex2String(Arrays.copyOfRange(data, 2, data.length));
                            String versionConvert = ConvertUtil.convertHexToAscii(hex);
                            Log.i(TAG, "SUGR_BLUETOOTH_DATA_AVAILABLE--versionConvert: " + versionConvert);
                            // The length byte is masked so it reads as 0 to 255 rather than a
                            // signed value.
                            int mainVersionLength = data[5] & 0xff;
                            int aVersionLength = 0;
                            int xVersionLength = 0;
                            // A length longer than the packet or the decoded text ends handling
                            // without recording any version.
                            if(data.length < mainVersionLength || versionConvert == null || versionConvert.length() < mainVersionLength)
                                return;
                            Log.i(TAG, "mainVersionLength " + mainVersionLength);
                            String mainVersion = versionConvert.substring(0,mainVersionLength);
                            // The stored version list is cleared before this reply's segments are
                            // added in order: main, then a, then x when present.
                            AmOtaManager.getInstance().reset();
                            AmOtaManager.getInstance().addDevicesVersion(mainVersion);
                            // The first length byte is data[5]; the second sits mainVersionLength
                            // + 1 bytes after it. For example, mainVersionLength 20 puts the second
                            // length byte at index 26.
                            int aVersionIndex = mainVersionLength + 1 + 5;

                            // The a and x segments are optional: each is added only when its
                            // length byte lies inside the packet and its text fits in the decoded
                            // string.
                            if(aVersionIndex < data.length) {
                                aVersionLength = data[aVersionIndex] & 0xff;
                                Log.i(TAG, "aVersionLength " + aVersionLength);

                                if (mainVersionLength + aVersionLength <= versionConvert.length()) {
                                    // Segments are cut back to back from the decoded text: main,
                                    // then a, then x.
                                    String aVersion = versionConvert.substring(mainVersionLength, mainVersionLength + aVersionLength);
                                    Log.d(TAG, "aVersion:" + aVersion);
                                    AmOtaManager.getInstance().addDevicesVersion(aVersion);

                                    // The third length byte follows the second segment the same
                                    // way. For example, aVersionIndex 26 and aVersionLength 8 give
                                    // index 35.
                                    int xVersionIndex = aVersionIndex + aVersionLength + 1;
                                    if (xVersionIndex < data.length) {
                                        xVersionLength = data[xVersionIndex] & 0xff;
                                        Log.i(TAG, "xVersionLength " + xVersionLength);
                                        if (mainVersionLength + aVersionLength + xVersionLength <= versionConvert.length()) {
                                            String xVersion = versionConvert.substring(mainVersionLength + aVersionLength, mainVersionLength + aVersionLength + xVersionLength);
                                            AmOtaManager.getInstance().addDevicesVersion(xVersion);
                                            Log.d(TAG, "xVersion:" + xVersion);
                                        }
                                    }
                                }
                            }

                            // Only the main segment is used for the display and the firmware
                            // request.
                            if (TextUtils.isEmpty(mainVersion))
                                return;
                            if (!mainVersion.equals(myDevicesFragment.version.toString())) {
                                myDevicesFragment.version.append(mainVersion);
                            }
                            Log.i(TAG, "version = " + myDevicesFragment.version);
                            // Unlike the negative-protocol path, no length bounds apply here.
                            if (myDevicesFragment.version.toString().contains("SSQ11") && myDevicesFragment.version.toString().contains("999")) {
                                myDevicesFragment.versionName.setText(myDevicesFragment.version);
                                myDevicesFragment.getFireWareHttpPost(isBeta, myDevicesFragment.version.toString());
                                myDevicesFragment.version.delete(0, myDevicesFragment.version.length());
                            }


                        }

                    }

                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_DISCONNECTED:
                    // A disconnect caused by the delete button is not recorded.
                    if (myDevicesFragment.isDelete)
                        return;
                    // Nothing is recorded unless initData has seen a saved device.
                    if (TextUtils.isEmpty(myDevicesFragment.mDeviceName)||TextUtils.isEmpty(myDevicesFragment.mDeviceAddress))
                        return;
                    Log.i(TAG, "handleMessage: DISCONNECTED");
                    // Moves the device out of the current table. It is added to history only when
                    // its address is not there yet, so history holds one row per address.
                    myDevicesFragment.tableOperate.deleteAll("myDevice");
                    Log.i(TAG, "SUGR_BLUETOOTH_DISCONNECTED--deviceName: " +  myDevicesFragment.mDeviceName);
                    List<DeviceBean> historyMatches = myDevicesFragment.tableOperate.query("historyDevice",DeviceBean.class, "deviceAddress",myDevicesFragment.mDeviceAddress);
                    if (historyMatches == null || historyMatches.size() == 0){
                        Log.i(TAG, "handleMessage: TABLE_HISTORY_DEVICE--insert" + myDevicesFragment.mDeviceName);
                        DeviceBean bean = new DeviceBean(myDevicesFragment.mDeviceName,myDevicesFragment.mDeviceAddress);
                        myDevicesFragment.tableOperate.insert("historyDevice",bean);
                    }
                    // Reloading after the move shows the device under history, or switches to the
                    // empty screen when no rows remain.
                    myDevicesFragment.initData();
                    myDevicesFragment.onResume();
                    break;
                case 1: // network available
                    Log.i(TAG, "NET_WORK_AVAILABLE ");
                    // When the network returns, the version already shown is sent again unless an
                    // OTA update is running; an empty label means no version has been read yet.
                    if (!TextUtils.isEmpty(myDevicesFragment.versionName.getText().toString()) && !AmOtaManager.getInstance().isOta())
                        myDevicesFragment.getFireWareHttpPost(isBeta,myDevicesFragment.versionName.getText().toString());
                    break;
                case 2: // network not available
                    Log.i(TAG, "NET_WORK_NOT_AVAILABLE ");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds the screen from the database, using only the first row of "myDevice". If the
     * Bluetooth service exists and its adapter check passes, the device counts as connected, and a
     * version request is sent when the OTA receive characteristic is available; the reply returns
     * as SUGR_BLUETOOTH_DATA_AVAILABLE. Otherwise the saved device is moved into history, as in
     * the disconnect handler.
     */
    public void initData() {
        devicesName.setText("");
        versionName.setText("");
        tableOperate = AppManager.getTableOperate();
        List<DeviceBean> deviceBeans = tableOperate.queryAll("myDevice",DeviceBean.class);
        if (deviceBeans != null && deviceBeans.size() != 0) {
            devicesName.setText(deviceBeans.get(0).getDeviceName());
            mDeviceBean = deviceBeans.get(0);
            mDeviceAddress = deviceBeans.get(0).getDeviceAddress();
            mDeviceName = deviceBeans.get(0).getDeviceName();
            hasMyDevice = true;
            Log.i(TAG, "initData: " + deviceBeans.get(0).getDeviceName());
            if (blePripheralManager.getmBleService() != null && blePripheralManager.getmBleService().getmBluetoothAdapter()) {
                if(blePripheralManager.getmBleService().getmAmotaRxChar() != null)
                AmOtaManager.getInstance().getVersion(blePripheralManager.getmBleService(),blePripheralManager.getmBleService().getmAmotaRxChar());
            } else  {
                // With no link, the saved device is dropped from the current table and kept in
                // history, matched by address.
                tableOperate.deleteAll("myDevice");
                List<DeviceBean> historyMatches = tableOperate.query("historyDevice",DeviceBean.class, "deviceAddress",mDeviceAddress);
                if (historyMatches == null || historyMatches.size() == 0){
                    DeviceBean bean = new DeviceBean(mDeviceName,mDeviceAddress);
                    tableOperate.insert("historyDevice",bean);
                    Log.i(TAG, "initData:insert to history ");
                }
                hasMyDevice = false;
                devicesName.setText("");
            }
        } else {
            hasMyDevice = false;
            devicesName.setText("");
        }
        // The history list is rebuilt from scratch on each call.
        adapter.clearDevice();
        List<DeviceBean>historyBeans = tableOperate.queryAll("historyDevice",DeviceBean.class);
        if (historyBeans == null || historyBeans.size() == 0){
            hasHistoryDevice = false;
        }else {
            hasHistoryDevice = true;
            for (int i = 0; i < historyBeans.size(); i++) {
                // History entries are filtered by name, not address, against the shown device
                // name. When no device is shown that name is empty, so only entries with an empty
                // name are skipped.
                if (!TextUtils.equals(devicesName.getText().toString(),historyBeans.get(i).getDeviceName())) {
                    Log.i(TAG, "initData:hasHistoryDevice-deviceName: " + historyBeans.get(i).getDeviceName());
                    adapter.addDevice(new BluetoothBean(historyBeans.get(i).getDeviceName(), historyBeans.get(i).getDeviceAddress()));
                }
            }
            // If every history entry was filtered out, the history section counts as empty.
            if (adapter.getItemCount() == 0){
                hasHistoryDevice = false;
            }
            adapter.notifyDataSetChanged();
        }
        historyTv.setVisibility(hasHistoryDevice ? View.VISIBLE : View.GONE);
        deviceLayout.setVisibility(hasMyDevice ? View.VISIBLE : View.GONE);
        noDeviceTv.setVisibility(hasMyDevice ? View.GONE : View.VISIBLE);
        // With neither a current nor a history device, the screen is swapped for
        // MyDevicesNoneFragment, keeping the edit flag.
        if (!hasMyDevice && !hasHistoryDevice){
            Log.i(TAG, "initData: MyDevicesNoneFragment");
            // initData can run from the handler after the fragment has left its manager; in that
            // case no swap is made.
            if (getFragmentManager() == null)
                return;
            getFragmentManager().beginTransaction().replace(R.id.common_frame, MyDevicesNoneFragment.newFragment(isEdit)).commit();
        }
    }


    /**
     * Runs when the help text span is tapped. If the package named here has a launch intent, it
     * counts as installed and its accessory settings address is opened for viewing; otherwise its
     * store page is opened.
     */
    private void alexaDownloadBtnClick() {
        String alexaPackageName = "com.amazon.dee.app";
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        Intent intent = pm.getLaunchIntentForPackage(alexaPackageName);
        if (intent != null) {
            installed = true;
        }
        if (installed) {
            Intent intent_alexa_home = new Intent(Intent.ACTION_VIEW);
            intent_alexa_home.setData(Uri.parse("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway"));
            startActivity(intent_alexa_home);
            // A registered OTA status callback, if any, is notified through onStateChanged after
            // the settings are opened.
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(888);
            }
        } else {
           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.CHINA, "https://play.google.com/store/apps/details?id=%s", alexaPackageName))));
        }
    }



    /**
     * Posts the device's version to the GetLastFirmware call and updates the update button from
     * the answer. The request is asynchronous, and its OkHttp callback runs on a worker thread, so
     * view changes are posted to the UI thread while the update fields are written from the worker
     * thread.
     */
    private void getFireWareHttpPost(boolean isBeta, final String version) {
        String[] array_value = version.split("\\.");
        Log.i(TAG, "array_length: " + array_value.length);
        // Only versions with exactly five dot-separated parts, the fourth a number, are sent. For
        // example, "SSQ11-11.108.0.0.999" splits into "SSQ11-11", "108", "0", "0", "999".
        if (array_value.length != 5)
            return;
        int versionCode;
        try {
            versionCode = Integer.parseInt(array_value[3]);
        } catch (NumberFormatException e) {
            return;
        }
        Log.i(TAG, "versionCode: " + versionCode);
        String _version = version;
        // An odd fourth part replaces the version with a fixed string. For example,
        // "SSQ11-11.108.0.1.999" has fourth part 1 and is sent as "SSQ11-11.108.0.0.999", while a
        // fourth part of 0 keeps the original.
        if (versionCode % 2 == 1) {
            _version = "SSQ11-11.108.0.0.999";
        }

        if (TextUtils.isEmpty(_version))
            return;
        try {
            JSONObject jsonObject = new JSONObject();
            // The request body carries the version as sVersion and "beta" or "www" as type, chosen
            // by isBeta.
            jsonObject.put("protocol", "3.0");
            jsonObject.put("sn", "IY01929bad926");
            jsonObject.put("type",isBeta?"beta":"www");
            jsonObject.put("sVersion",_version);
            Log.i(TAG, "jsonObject: " + jsonObject.toString());
            HttpManager.postSecurity("GetLastFirmware", jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailed ");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once; an empty body leaves the button as it was.
                    String responseStr = response.body().string();
                    Log.i(TAG, "onResponse: " + responseStr);
                    if (TextUtils.isEmpty(responseStr))
                        return;
                    try {
                        final JSONObject jsonObject = new JSONObject(responseStr);
                        // Missing keys become empty strings, so an absent Url counts as up to
                        // date.
                        mUpdateUrl = jsonObject.optString("Url", "");
                        mUpdateNote = jsonObject.optString("RNote","");
                        mFWHash = jsonObject.optString("Hash","");
                        mFWVersion = jsonObject.optString("SVersion","");
                        Log.i(TAG, "Url: " + mUpdateUrl);
                        // An empty Url turns the button grey and disables it.
                        if (TextUtils.isEmpty(mUpdateUrl)) {
                            // getActivity() is null once the fragment has been detached while the
                            // request was pending. It may also be detached before the runnable
                            // runs, so the colours are read through the view's own context.
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTv.setText(R.string.up_to_date);
                                    setTextBackground(updateTv, ContextCompat.getColor(updateTv.getContext(),R.color.gray_D2CFC7));
                                    updateTv.setEnabled(false);
                                }
                            });
                        } else {
                            // When a link with the receive characteristic exists, the server's
                            // version is converted to hex and the OTA protocol version is taken
                            // from the URL. For devices with a negative protocol version, the
                            // version bytes are then written to the device.
                            if (blePripheralManager.getmBleService() != null && blePripheralManager.getmBleService().getmAmotaRxChar() != null){
                                String sVersion = jsonObject.optString("SVersion","");
                                String hexStr = ConvertUtil.str2HexStr(sVersion);
                                Log.i(TAG, "--hexStr--str2HexStr: " + hexStr);
                                // The fourth "_"-separated part of the update URL is the firmware OTA protocol version
                                String[] strs = mUpdateUrl.split("_");
                                Log.d(TAG, Arrays.toString(strs));
                                // Needs at least four parts, otherwise the stored OTA protocol
                                // version is left unchanged. For example, a URL that splits into
                                // "a", "b", "c", "2", ... sets 2.
                                if(strs.length > 3){
                                    try {
                                        AmOtaManager.getInstance().setOtaFWProtocolVersion(Integer.parseInt(strs[3]));
                                    } catch (Exception e){
                                        // A non-numeric fourth part records -1.
                                        AmOtaManager.getInstance().setOtaFWProtocolVersion(-1);
                                        e.printStackTrace();
                                    }
                                }
                                Log.d(TAG, "DeviceProtocolVersion:" + AmOtaManager.getInstance().getDeviceProtocolVersion());
                                if(AmOtaManager.getInstance().getDeviceProtocolVersion() < 0) {
                                    AmOtaManager.getInstance().sendVersionData(blePripheralManager.getmBleService(), blePripheralManager.getmBleService().getmAmotaRxChar(), ConvertUtil.hexStr2Bytes(hexStr));
                                }
                            }

                            // As in the empty-URL branch, the UI update is skipped once the
                            // fragment is detached.
                            if (getActivity() == null)
                                return;
                            // Turns the button red and enables it, so a tap opens
                            // NewVersionActivity with the fields just stored.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTv.setText(R.string.update_4);
                                    setTextBackground(updateTv, ContextCompat.getColor(updateTv.getContext(),R.color.red_FE4F19));
                                    updateTv.setEnabled(true);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
