package com.quarinex.ivyapp.sugrsmartivy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

/**
 * Tells one handler about connectivity changes: what 1 when a network is available, 2 when none
 * is. Only the handler of the latest init is told.
 */
public class NetworkManager {

    private static final int NET_WORK_AVAILABLE = 1;
    private static final int NET_WORK_NOT_AVAILABLE = 2;

    private static NetworkManager instance;

    private Handler mHandler;
    private BroadcastReceiver mReceiver;

    private NetworkManager() {
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Registers the receiver, first dropping one left from an earlier init.
     */
    public void init(Context context, Handler handler) {
        unRegisterReceiver(context);
        mHandler = handler;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(NetworkUtils.isConnected(context) ? NET_WORK_AVAILABLE : NET_WORK_NOT_AVAILABLE);
                }
            }
        };
        ContextCompat.registerReceiver(context.getApplicationContext(), mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Does nothing when no receiver is registered.
     */
    public void unRegisterReceiver(Context context) {
        if (mReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
            mHandler = null;
        }
    }
}
