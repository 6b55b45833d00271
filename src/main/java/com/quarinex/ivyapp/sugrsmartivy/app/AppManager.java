package com.quarinex.ivyapp.sugrsmartivy.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quarinex.ivyapp.sugrsmartivy.main.database.db.MySQLiteOpenHelper;
import com.quarinex.ivyapp.sugrsmartivy.main.database.tool.TableOperate;
import com.quarinex.ivyapp.sugrsmartivy.util.CustomFontManager;

/**
 * The application: keeps the process-wide context and the device tables, and loads the fonts
 * before any screen inflates a custom text view.
 */
public class AppManager extends Application {

    private static Context context;
    private static TableOperate tableOperate;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        CustomFontManager.getInstance().init(this);
        tableOperate = new TableOperate(MySQLiteOpenHelper.getInstance(this));
    }

    public static Context getContext() {
        return context;
    }

    public static TableOperate getTableOperate() {
        return tableOperate;
    }

    /**
     * The versionName of this package, or "" when it cannot be read.
     */
    public static String getLocalVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
