/*
 * Click callback for a list row, giving the clicked view, its position and its BluetoothBean.
 */
package com.quarinex.ivyapp.sugrsmartivy.base;

import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.main.bean.BluetoothBean;

public interface OnItemClickListener {
    void onItemClick(View view, int position, BluetoothBean bean);
}
