/*
 * Reconnects through ConnectDevicesActivity with the same intent builder, but back only closes
 * this screen.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Context;
import android.content.Intent;

public class ReconnectDevicesActivity extends ConnectDevicesActivity {

    public static Intent getReconnectIntent(Context context,String name,String address){
        return getConnectIntent(context, name, address);
    }

    @Override
    public void setOnBackClickListener() {
        finish();
    }
}
