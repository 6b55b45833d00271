package com.quarinex.ivyapp.sugrsmartivy.util;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;

public class StatusBarUtil {

    /**
     * Dark status bar icons, for screens with a light status bar.
     */
    public static void StatusBarLightMode(Activity activity) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
    }
}
