/*
 * Lists Bluetooth LE devices, starting from the list passed to getFoundIntent and replacing it
 * with the results of a pull-to-refresh scan. onRefresh checks permission, initialises
 * BLEPripheralManager with this activity's handler and starts a scan. Results arrive later as
 * messages to MyHandler, as do the need-to-enable and no-device signals; MyHandler updates the
 * adapter, shows a dialog or opens another screen. Tapping a device opens ConnectDevicesActivity
 * with its name and address. Both back paths route to MainActivity.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.base.OnItemClickListener;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.adapter.DevicesAdapter;
import com.quarinex.ivyapp.sugrsmartivy.main.bean.BluetoothBean;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FoundDevicesActivity extends BaseActivity implements OnItemClickListener, SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Blocks a second scan while one is running. It is set in onRefresh and cleared either when
     * initialisation fails or by the delayed reset.
     */
    private boolean isRefresh = false;
    private DevicesAdapter adapter;

    /**
     * Created in initView, before any refresh can run, because onRefresh passes it to
     * bleInitialize.
     */
    private MyHandler myHandler;

    public static Intent getFoundIntent(Context context, ArrayList<BluetoothBean> list){
        Intent intent = new Intent(context, FoundDevicesActivity.class);
        intent.putParcelableArrayListExtra("tag_data", list);
        return intent;
    }


    @Override
    protected void initView() {
        setContentView(R.layout.found_devices);
        myHandler = new MyHandler(this);
        setBackButton();
        //获取组件
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        //设置适配器显示内容
        ArrayList<BluetoothBean> list = getIntent().getParcelableArrayListExtra("tag_data");
        // A missing or empty list falls back to the no-argument adapter, so the RecyclerView
        // always gets an adapter.
        if (list == null || list.size() == 0){
            adapter = new DevicesAdapter();
        }else {
            adapter = new DevicesAdapter(list);
        }
        adapter.changeConnectText();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        setVersion(R.id.clt_add_version);
    }

    @Override
    public void onItemClick(View v, int position, BluetoothBean bean) {
        // Ignores taps on rows that have no bean.
        if (bean == null){
            return;
        }
        // Only the name and address are forwarded, not the bean itself.
        startActivity(ConnectDevicesActivity.getConnectIntent(this, bean.getDeviceName(), bean.getDeviceAddress()));
    }

    @Override
    public void setOnBackClickListener() {
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.setOnBackClickListener();
    }

    @Override
    public void onBackPressed() {
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void onRefresh() {
        // Without permission the spinner is stopped at once, so it does not keep spinning with no
        // scan behind it.
        if (!checkPermissionDevices(this)){
            swipeRefreshLayout.setRefreshing(false);
            return;
        }//开始刷新，先检查权限，再手动扫描

        if (!isRefresh){//        如果不是刷新状态
            isRefresh = true;
            BLEPripheralManager.getInstance().init(getApplicationContext());
            // If bleInitialize returns false, no scan starts and the flag is cleared so a later
            // pull can try again.
            if (!BLEPripheralManager.getInstance().bleInitialize(myHandler)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
                isRefresh = false;
                return;
            } else {
                BLEPripheralManager.getInstance().scanLeDevice();
                // The spinner and flag reset after a fixed 3000 ms, whenever results arrive. For
                // example, a pull at t=0 allows the next scan from t=3 s, and results arriving
                // later still replace the list.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        isRefresh = false;
                    }
                }, 3000);
            }
        }
    }



    /**
     * A static class holding only a weak reference, so queued messages do not keep a closed
     * activity alive. Messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<FoundDevicesActivity> mActivityReference;

        MyHandler(FoundDevicesActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FoundDevicesActivity activity = mActivityReference.get();
            if (activity == null) {
                return;
            }
            // The message codes are the values BLEPripheralManager sends to the handler passed to
            // bleInitialize.
            switch (msg.what){
                case BLEPripheralManager.SUGR_BLUETOOTH_DISCOVER_DEVICE://扫描到设备
                {
                    //用扫描到的设备列表替换当前数据
                    ArrayList<BluetoothBean> data = (ArrayList<BluetoothBean>) msg.obj;
                    // A null or empty result keeps the current list rather than clearing it.
                    if (data != null && data.size() != 0){
                        activity.adapter.setDevices(data);
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case BLEPripheralManager.SUGR_BLUETOOTH_NEED_REQUEST:
                    BLEPripheralManager.getInstance().showBleDialog(activity);
                    break;
                case BLEPripheralManager.SUGR_BLUETOOTH_NOT_FOUND_DEVICE://没有扫描到设备
                    // Opens on top of this activity, which stays in the back stack.
                    activity.startActivity(new Intent(activity, NoDevicesActivity.class));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
