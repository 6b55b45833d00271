/*
 * Shows the splash layout, then routes on a stored boolean. True waits 1.5 seconds and opens the
 * main screen; false opens the guide at once. Either way the myDevice table is cleared on every
 * launch.
 */
package com.quarinex.ivyapp.sugrsmartivy;

import android.content.Intent;
import android.os.Handler;

import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.main.guide.GuideActivity;
import com.quarinex.ivyapp.sugrsmartivy.util.ConstantUtils;
import com.quarinex.ivyapp.sugrsmartivy.util.SharedPreferencesUtils;

public class SplashActivity extends BaseActivity implements Runnable{

    @Override
    protected void initView() {
        setContentView(R.layout.activity_splash);
        boolean isFirst = SharedPreferencesUtils.getInstances(AppManager.getContext()).getBoolean(ConstantUtils.FIRST_GUIDE);
        if (isFirst) {
            new Handler().postDelayed(this, 1500);
        } else {
            showGuide();
        }

        // Runs after either branch, because finish() in showGuide only schedules the close.
        AppManager.getTableOperate().deleteAll("myDevice");//remove data when start app
    }

    private void showGuide() {
        Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void run() {
        // The user may have left during the 1500 ms wait, and launching then would reopen the app.
        if (isFinishing()) return;
        startActivity(MainActivity.getMainIntent(this, "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
