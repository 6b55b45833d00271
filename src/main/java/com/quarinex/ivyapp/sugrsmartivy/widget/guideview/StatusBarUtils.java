package com.quarinex.ivyapp.sugrsmartivy.widget.guideview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Lets a screen draw under a transparent status bar: StatusBarUtils.with(activity).init().
 */
public class StatusBarUtils {

    private Activity mActivity;

    private StatusBarUtils(Activity activity) {
        mActivity = activity;
    }

    public static StatusBarUtils with(Activity activity) {
        return new StatusBarUtils(activity);
    }

    /**
     * Makes the status bar transparent and lays the content out beneath it. System UI flags
     * already set, such as light status bar icons, are kept.
     */
    public void init() {
        Window window = mActivity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
