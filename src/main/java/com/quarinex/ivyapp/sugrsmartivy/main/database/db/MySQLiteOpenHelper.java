/*
 * Single shared SQLiteOpenHelper for the database "MyDB" at version 1. On first creation it builds
 * two tables with the same id, name and address columns named in TableConfig. A version change
 * drops both tables and rebuilds them empty, so stored devices are lost.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.database.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call; the Context passed on later calls is ignored.
     */
    private static MySQLiteOpenHelper helper;//单例模式
    private static final String DB_NAME = "MyDB";

    private MySQLiteOpenHelper(@Nullable Context context,
                               @Nullable String name,
                               @Nullable SQLiteDatabase.CursorFactory factory,
                               int version) {
        super(context, name, factory, version);
    }

    private MySQLiteOpenHelper(Context context, String name) {
        this(context, name, null, 1);
    }

    /**
     * 单例模式
     */
    public static synchronized MySQLiteOpenHelper getInstance(Context context) {
        // getInstance is synchronized, so two threads cannot each see null here and build two
        // helpers.
        if (helper == null) {
            helper = new MySQLiteOpenHelper(context, DB_NAME);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" lets onCreate run again from onUpgrade without failing on a table that
        // is still there.
        String sql1 = "create table if not exists "
                + TableConfig.TABLE_HISTORY_DEVICE
                + "(" + TableConfig.Device.DEVICE_ID + " integer not null primary key autoincrement,"
                + TableConfig.Device.DEVICE_NAME + " verchar(100),"
                + TableConfig.Device.DEVICE_ADDRESS + " verchar(100))";
        db.execSQL(sql1);

        String sql2 = "create table if not exists "
                + TableConfig.TABLE_MY_DEVICE
                + "(" + TableConfig.Device.DEVICE_ID + " integer not null primary key autoincrement,"
                + TableConfig.Device.DEVICE_NAME + " verchar(100),"
                + TableConfig.Device.DEVICE_ADDRESS + " verchar(100))";
        db.execSQL(sql2);

    }

    //当数据库版本号发生变化的时候 会执行  升级
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DBOpenHelper", "onUpgrade");
        // Both tables are dropped before onCreate runs, so every saved row in either table is
        // discarded on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TableConfig.TABLE_MY_DEVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TableConfig.TABLE_HISTORY_DEVICE);
        onCreate(db);
    }
}
