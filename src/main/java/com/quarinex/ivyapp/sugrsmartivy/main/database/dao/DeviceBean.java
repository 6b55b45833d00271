package com.quarinex.ivyapp.sugrsmartivy.main.database.dao;

/**
 * One row of the myDevice or historyDevice table: the name and the address of a device.
 */
public class DeviceBean {

    private String deviceName;
    private String deviceAddress;

    public DeviceBean(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
