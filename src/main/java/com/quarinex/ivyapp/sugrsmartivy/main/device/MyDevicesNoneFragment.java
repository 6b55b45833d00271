/*
 * Shows the page for when no device is present: a done button controlled by the argument given to
 * newFragment, the app version, and a sentence whose tail is a tappable link. A tap on the link
 * reaches onClickTextSpan through TextClickableSpan. If the package named in alexaDownloadBtnClick
 * can be launched, it opens a page for that app and notifies the OTA status callback. Otherwise it
 * opens the store listing for that package.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.util.TextClickableSpan;

import java.util.Locale;

public class MyDevicesNoneFragment extends BaseFragment implements View.OnClickListener, TextClickableSpan.OnClickSpanListener {

    public static MyDevicesNoneFragment newFragment(boolean isDone) {
        MyDevicesNoneFragment fragment = new MyDevicesNoneFragment();
        // Sized for its single boolean, which decides whether the done button is shown.
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("tag_state", isDone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initView(View view) {
        // Defaults to hidden when the fragment has no arguments, for example when it is built
        // without newFragment.
        boolean isDone = false;
        if(getArguments() != null)
            isDone = getArguments().getBoolean("tag_state");
        //根据参数显示完成按钮
        view.findViewById(R.id.common_done).setVisibility(isDone ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.common_done).setOnClickListener(this);

        //设置版本号
        ((TextView) view.findViewById(R.id.common_version)).setText(String.format(Locale.CHINA,"iOttie v%s", AppManager.getLocalVersionName(AppManager.getContext())));

        //给引文添加点击事件
        TextView textView = view.findViewById(R.id.alexa_app);
        String text = getString(R.string.text_2);
        String clickText = getString(R.string.text_16);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        TextClickableSpan clickableSpan = new TextClickableSpan();
        clickableSpan.setOnClickSpanListener(this);
        clickableSpan.setColor(ContextCompat.getColor(getContext(), R.color.green_8CC63F));
        // The span runs from the first occurrence of text_16 inside text_2 to the end of the whole
        // string, so the clickable text must end the sentence. For example, text "Open the App"
        // with click text "App" spans 9 to 12. If text_16 is absent, indexOf gives -1 and setSpan
        // throws IndexOutOfBoundsException.
        spannableStringBuilder.setSpan(clickableSpan, spannableStringBuilder.toString().indexOf(clickText), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the pressed background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(spannableStringBuilder);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.my_devices_none;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_done: {
                // Hides only the button; the fragment itself stays on screen.
                view.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

	//重写TextClickableSpan中OnClickSpanListener中的onClickTextSpan（）方法
    @Override
    public void onClickTextSpan(View v) {
        alexaDownloadBtnClick();
    }

    private void alexaDownloadBtnClick() {
        // getActivity() is used without a null check, so this must run only while the fragment is
        // attached.
        PackageManager packageManager = getActivity().getPackageManager();
        // Null when the package is not installed or has no launcher activity, which selects the
        // store branch.
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.amazon.dee.app");
        if (launchIntent != null) {//如果手机上安装了Alexa就去Alexa主页面，没安装的费去GooglePlay下载
            Intent alexaIntent = new Intent(Intent.ACTION_VIEW);
            alexaIntent.setData(Uri.parse("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway"));
            startActivity(alexaIntent);
            // The fixed code 888 is sent only when a callback is registered; with none, nothing is
            // notified.
            if (AmOtaManager.getInstance().getOtaStatusCallback() != null) {
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(888);
            }
        } else {
            // The store URL is built from the same package id as the launch check.
            String url = String.format(Locale.CHINA, "https://play.google.com/store/apps/details?id=%s", "com.amazon.dee.app");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
