/*
 * Reports a failed firmware update and offers one next step, chosen by the type argument. Type 1
 * opens the device reconnect screen. Any other type reconnects over BLE and restarts the update
 * from the stored firmware path in retry mode. The message body gets a bold, re-fonted tail
 * starting at the text_15 phrase.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.update;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.BLEPripheralManager;
import com.quarinex.ivyapp.sugrsmartivy.main.device.ReconnectDevicesActivity;
import com.quarinex.ivyapp.sugrsmartivy.util.CustomTypefaceSpan;

/**
 * the class description：升级失败弹框
 */
public class UpdateFailedDialog extends BaseUpdateDialog implements View.OnClickListener {

    public static UpdateFailedDialog newDialog(String firmwarePath,int type){
        UpdateFailedDialog dialog = new UpdateFailedDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString("tag_path", firmwarePath);
        bundle.putInt("tag_update_failed_type",type);
        dialog.setArguments(bundle);
        return dialog;
    }

    private int mType;//1重连 其他重试

    @Override
    protected void initData() {
        // A missing type reads as 0 from the Bundle, which takes the retry path.
        mType = getArguments().getInt("tag_update_failed_type");
        Log.e("devuser 2019/4/17", "initData(UpdateFailedDialog.java:37)-->> type:" + mType);
        update.setOnClickListener(this);
        cancel.setOnClickListener(this);

        updateTitle.setText(R.string.update_failed);
        updateTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red_FD0E10));
        updateVersion.setVisibility( View.GONE);
        update.setText((mType == 1) ? R.string.reconnect : R.string.retry);
        cancel.setText(R.string.cancel);

        // Example: with type 1 the message is text_14_1. The styled span runs from the first
        // position of text_15 in the message to its end, so text_15 must appear inside both
        // messages; an index of -1 would make setSpan throw.
        String textStr = getString((mType == 1) ? R.string.text_14_1 : R.string.text_14);
        String clickStr = getString(R.string.text_15);
        SpannableStringBuilder ssb = new SpannableStringBuilder(textStr);
        // The font is loaded from the app assets on every initData call and must exist there, or
        // createFromAsset throws.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "SFCompactText-Semibold.otf");
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(textStr,typeface);
        ssb.setSpan(customTypefaceSpan, ssb.toString().indexOf(clickStr), ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD),ssb.toString().indexOf(clickStr),ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        updateContent.setText(ssb);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.update) {
            if (mType == 1) {
                // When detached, the click does nothing and this dialog stays open.
                if (getActivity() == null){
                    return;
                }
                //重连设备
                Intent intent = ReconnectDevicesActivity.getReconnectIntent(getActivity(), AmOtaManager.getInstance().getOtaDeviceName(),
                        AmOtaManager.getInstance().getOtaDeviceAddress());
                startActivity(intent);
            } else {
                //重试固件升级
                BLEPripheralManager.getInstance().connect(AmOtaManager.getInstance().getOtaDeviceAddress(),null);
                UpdateProgressDialog.newDialog(getArguments().getString("tag_path"),true)
                        .show(getFragmentManager() , null);

            }
            dismiss();
        }
    }
}
