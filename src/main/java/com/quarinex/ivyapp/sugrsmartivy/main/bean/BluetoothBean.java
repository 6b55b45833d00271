/*
 * Holds a device's name and address and flattens them into a Parcel and back; the private Parcel
 * constructor must read the two strings in the same order writeToParcel writes them, name then
 * address.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device shown in a list: its name and address. Parcelable so lists can travel in intents.
 */
public class BluetoothBean implements Parcelable {

    private String deviceName;
    private String deviceAddress;

    public BluetoothBean(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    private BluetoothBean(Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
    }

    public static final Creator<BluetoothBean> CREATOR = new Creator<BluetoothBean>() {
        @Override
        public BluetoothBean createFromParcel(Parcel in) {
            return new BluetoothBean(in);
        }

        @Override
        public BluetoothBean[] newArray(int size) {
            return new BluetoothBean[size];
        }
    };

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public int describeContents() {
        // 0 because neither field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor, or name and address come back swapped; a
        // null string is written and read back as null.
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
    }
}
