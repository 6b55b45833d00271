/*
 * Callback that reports a connection status as a single int each time it changes.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

public interface  AmOtaConnectCallBack {

    public void onStatusChanged(int status);

}
