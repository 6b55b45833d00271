/*
 * Asks the user to switch Bluetooth on, then shows the device screen that fits what is stored.
 * Attaching hides the host's add-device button, and a tap on common_text_view opens the system
 * enable prompt. When that prompt returns, onActivityResult either shows a toast or swaps
 * common_frame for the device list or the empty-devices page. The host must be a MainActivity.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.db.TableConfig;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.device.MyDevicesNoneFragment;

import java.util.ArrayList;

public class BlueToothFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code sent with the enable prompt and checked in onActivityResult, so that only this
     * request's cancel shows the toast.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private MainActivity mainActivity;

    public static BlueToothFragment newFragment() {
        return new BlueToothFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting throws ClassCastException if the fragment is attached to any other activity.
        mainActivity = (MainActivity) context;
        mainActivity.setAddDeviceIsVisible(View.GONE);//设置添加设备按钮不显示
    }

    @Override
    protected void initView(View view) {
        view.findViewById(R.id.common_text_view).setOnClickListener(this);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_blue_tooth;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_text_view:
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED means the user refused. Any other result, or any other request code,
        // falls through to the navigation below.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getContext(), R.string.open_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A detached fragment has no FragmentManager, so the navigation is skipped to avoid a
            // NullPointerException.
            if (getFragmentManager() == null) {
                return;
            }
            //获取去数据库中查询是否有已绑定设备,如果有则跳转到 已绑定列表,否则跳转到未绑定页面
            ArrayList<DeviceBean> deviceList = AppManager.getTableOperate().queryAll(TableConfig.TABLE_MY_DEVICE, DeviceBean.class);
            // A null result and an empty list both count as no bound device, so zero rows open
            // MyDevicesNoneFragment.
            if (deviceList == null || deviceList.size() == 0) {
                getFragmentManager().beginTransaction().replace(R.id.common_frame, new MyDevicesNoneFragment()).commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.common_frame, new MyDevicesFragment()).commit();
            }
        }
        // Reached only after the navigation branch, because the cancel branch and the detached
        // case return early.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
