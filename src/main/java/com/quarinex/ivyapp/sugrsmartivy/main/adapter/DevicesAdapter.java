/*
 * Shows remembered Bluetooth devices in a RecyclerView, one row per BluetoothBean, with a name, a
 * connect or reconnect label and a delete button. The adapter is the click listener for every row
 * and every delete button. Each bound view carries its position and bean as tags, and onClick
 * reads them back. Two host-set flags change how rows look: isEdit shows delete buttons and
 * disables row taps, and isConnect turns the label into a filled green button. Neither the flag
 * setters nor the list setters notify the RecyclerView, so their effect appears only when rows are
 * next bound.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.OnItemClickListener;
import com.quarinex.ivyapp.sugrsmartivy.main.bean.BluetoothBean;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Holds the caller's list itself when one is passed in, so deletions made in onClick are
     * visible to whoever owns that list.
     */
    private ArrayList<BluetoothBean> mLeDevices;
    private OnItemClickListener onItemClickListener;
    private boolean isEdit;
    /**
     * Starts false and only changeConnectText sets it, so the filled-button style cannot be
     * switched back on this adapter.
     */
    private boolean isConnect;
    private OnDeleteDevicesListener onDeleteDevicesListener;

    public DevicesAdapter() {
        this.mLeDevices = new ArrayList<>();
        isEdit = false;
        isConnect = false;
    }

    public DevicesAdapter(ArrayList<BluetoothBean> mLeDevices) {
        this.mLeDevices = mLeDevices;
        isEdit = false;
        isConnect = false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_devices, parent, false));

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions stored here go stale after a removal, which is why onClick rebinds every row
        // after deleting one.
        holder.itemView.setTag(R.id.common_position, position);
        holder.itemView.setTag(R.id.common_data, mLeDevices.get(position));
        holder.devicesName.setSelected(true);
        // A null or empty device name shows as an empty string.
        holder.devicesName.setText(TextUtils.isEmpty(mLeDevices.get(position).getDeviceName()) ? "" : mLeDevices.get(position).getDeviceName());
        // A disabled row ignores taps, so only the delete button reaches onClick while editing.
        holder.itemView.setEnabled(!isEdit);
        if (!isEdit) {
            if (isConnect) {
                holder.reconnectTv.setText(holder.itemView.getContext().getString(R.string.connect_1));
                holder.reconnectTv.setTextColor(Color.WHITE);
                // A new rounded drawable is built on each bind, with a 25dp corner radius and the
                // green fill.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(Utils.dp2px(holder.itemView.getContext(), 25));
                drawable.setColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_8CC63F));
                holder.reconnectTv.setBackground(drawable);
                // Padding is 16dp left and right, 4dp on top and 5dp at the bottom, converted to
                // pixels for this screen.
                int top = Utils.dp2px(holder.itemView.getContext(), 4);
                int bottom = Utils.dp2px(holder.itemView.getContext(), 5);
                int pl = Utils.dp2px(holder.itemView.getContext(), 16);
                holder.reconnectTv.setPadding(pl, top, pl, bottom);
            } else {
                holder.reconnectTv.setText(R.string.reconnect);
                holder.reconnectTv.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.green_8CC63F));
                // Clears the background and padding so a recycled row that was styled as a button
                // reverts to plain text.
                holder.reconnectTv.setBackground(null);
                holder.reconnectTv.setPadding(0, 0, 0, 0);
            }    //显示再连接
        } else {
            // Edit mode only greys the label and leaves its text and background from the previous
            // bind.
            holder.reconnectTv.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.gray_D7D5D6));
        }
        holder.delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        holder.delete.setTag(R.id.common_data, mLeDevices.get(position));
        holder.delete.setTag(R.id.common_position, position);
        holder.delete.setOnClickListener(this);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mLeDevices.size();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.common_delete2) {
            BluetoothBean bean = (BluetoothBean) view.getTag(R.id.common_data);
            if (bean == null) {
                return;
            }
            // Removes the bean read from the tag, then notifies the removal at the tagged
            // position.
            mLeDevices.remove(bean);
            notifyItemRemoved((Integer) view.getTag(R.id.common_position));
            // Example: after deleting row 1 of 3, the old row 2 still carries tag 2 although it
            // now sits at 1, and rebinding retags it as 1.
            notifyItemRangeChanged(0,mLeDevices.size());
            if (onDeleteDevicesListener != null) {
                // The listener gets the shrunken list, and the historyDevice row for the address
                // is deleted only when a listener is set.
                onDeleteDevicesListener.onDelete(mLeDevices);  //修改了本地缓存
                AppManager.getTableOperate().delete("historyDevice", "deviceAddress", bean.getDeviceAddress());//删除数据库的数据
            }
        } else if (id == R.id.item_view) {
            if (onItemClickListener != null) {
                // The position tag indexes the current list to find the bean passed to the
                // listener.
                onItemClickListener.onItemClick(view, (int) view.getTag(R.id.common_position), mLeDevices.get((int) view.getTag(R.id.common_position)));
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView devicesName;
        FrameLayout delete;
        TextView reconnectTv;

        public ViewHolder(View view) {
            super(view);
            devicesName = view.findViewById(R.id.common_text_view);
            delete = view.findViewById(R.id.common_delete2);
            reconnectTv = view.findViewById(R.id.reconnect);
        }
    }

    // 是否显示删除左侧图标
    public void showDelete(boolean isEdit) {
        // Sets the flag only; call a notify method for visible rows to change.
        this.isEdit = isEdit;
    }

    // 是否显示重新连接文字
    public void changeConnectText() {
        this.isConnect = true;
    }

    public void addDevice(BluetoothBean bean) {
        this.mLeDevices.add(bean);
    }

    public void clearDevice() {
        this.mLeDevices.clear();
    }

    public void setDevices(ArrayList<BluetoothBean> devices) {
        // Replaces the list reference without notifying the RecyclerView.
        this.mLeDevices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnDeleteDevicesListener(OnDeleteDevicesListener onDeleteDevicesListener) {
        this.onDeleteDevicesListener = onDeleteDevicesListener;
    }

    /**
     * Receives the list that remains after a row is deleted.
     */
    public interface OnDeleteDevicesListener{
        void onDelete(List<BluetoothBean> devices);
    }
}
