package com.quarinex.ivyapp.sugrsmartivy.main.database.tool;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.quarinex.ivyapp.sugrsmartivy.main.database.dao.DeviceBean;
import com.quarinex.ivyapp.sugrsmartivy.main.database.db.TableConfig;

import java.util.ArrayList;

/**
 * Reads and writes the device tables. Both tables hold DeviceBean rows with the columns of
 * TableConfig.Device, so DeviceBean is the only bean class accepted. Values are always bound as
 * parameters; a null value matches rows whose column is NULL.
 */
public class TableOperate {

    private static final String[] COLUMNS = {TableConfig.Device.DEVICE_NAME, TableConfig.Device.DEVICE_ADDRESS};

    private SQLiteOpenHelper helper;

    public TableOperate(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Every row of the table, oldest first.
     */
    public <T> ArrayList<T> queryAll(String table, Class<T> clazz) {
        return read(table, clazz, null, null);
    }

    /**
     * The rows whose column equals value, oldest first.
     */
    public <T> ArrayList<T> query(String table, Class<T> clazz, String column, String value) {
        return read(table, clazz, where(column, value), args(value));
    }

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long insert(String table, Object bean) {
        DeviceBean device = (DeviceBean) bean;
        ContentValues values = new ContentValues();
        values.put(TableConfig.Device.DEVICE_NAME, device.getDeviceName());
        values.put(TableConfig.Device.DEVICE_ADDRESS, device.getDeviceAddress());
        return helper.getWritableDatabase().insert(table, null, values);
    }

    /**
     * Deletes the rows whose column equals value and returns how many were deleted.
     */
    public int delete(String table, String column, String value) {
        return helper.getWritableDatabase().delete(table, where(column, value), args(value));
    }

    public int deleteAll(String table) {
        // "1" makes delete report the number of rows removed.
        return helper.getWritableDatabase().delete(table, "1", null);
    }

    private <T> ArrayList<T> read(String table, Class<T> clazz, String selection, String[] selectionArgs) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(table, COLUMNS, selection, selectionArgs,
                null, null, TableConfig.Device.DEVICE_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(clazz.cast(new DeviceBean(cursor.getString(0), cursor.getString(1))));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String where(String column, String value) {
        return column + (value == null ? " IS NULL" : " = ?");
    }

    private static String[] args(String value) {
        return value == null ? null : new String[]{value};
    }
}
