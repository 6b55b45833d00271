/*
 * Shows a full-screen page that loads the URL passed in the tag_url extra, which getWebIntent
 * builds. The back key walks the page history before it closes the screen.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;

/**
 * web activity
 */
public class WebActivity extends BaseActivity {
    private WebView webView;
    /**
     * Callers use this factory so that the extra key matches the key initView reads.
     */
    public static Intent getWebIntent(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("tag_url", url);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        // The window flags are set before setContentView, so the layout is first shown without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //no status bar
        setContentView(R.layout.web_view);
        webView = findViewById(R.id.web_view);
        /**load url*/
        webView.loadUrl(getIntent().getStringExtra("tag_url"));
        webView.getSettings().setJavaScriptEnabled(true);//启动javascript
        webView.getSettings().setLoadsImagesAutomatically(true);//加载图片
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the previous page while history exists. Only at the first page does the
        // default handling take over and close the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();  // 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
