/*
 * Receives OTA update state changes as plain int codes.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

/**
 * the class description：ota升级状态回调
 */
public interface OTAStatusCallback {
    void onStateChanged(int state);
}
