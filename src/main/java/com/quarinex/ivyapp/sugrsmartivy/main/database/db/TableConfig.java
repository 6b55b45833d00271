/*
 * Table and column names shared by the SQLite helper's schema and by queries such as the
 * bound-device lookup.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.database.db;

public class TableConfig {

    /**
     * 历史设备 数据表
     */
    public static final String TABLE_HISTORY_DEVICE = "historyDevice";
    /**
     * 我的设备 数据表
     */
    public static final String TABLE_MY_DEVICE = "myDevice";


    /**
     * 设备表
     */
    public static class Device {
        /**
         * Autoincrement integer primary key in both tables.
         */
        public static final String DEVICE_ID = "id";//id
        public static final String DEVICE_NAME = "deviceName";//设备名称
        public static final String DEVICE_ADDRESS = "deviceAddress";//设备地址
    }

}
