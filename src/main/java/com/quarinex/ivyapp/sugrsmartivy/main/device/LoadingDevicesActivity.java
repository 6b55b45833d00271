/*
 * Displays a loading screen with an animated GIF slowed to 0.6 times normal speed, a text view and
 * the version label. The fields are protected so subclasses can change the text or the animation.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.widget.TextView;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LoadingDevicesActivity extends BaseActivity {

    protected TextView loadingTv;
    protected GifImageView loading;
    protected GifDrawable gifDrawable;

    @Override
    protected void initView() {
        setContentView(R.layout.loading_devices);
        setBackButton();
        loadingTv = findViewById(R.id.loading_text);
        loading = findViewById(R.id.common_loading);
        // The cast needs the layout's image to be a GifDrawable; any other drawable throws
        // ClassCastException here.
        gifDrawable = (GifDrawable) loading.getDrawable();
        gifDrawable.start();
        gifDrawable.setSpeed(0.6f);
        setVersion(R.id.clt_add_version);
    }
}
