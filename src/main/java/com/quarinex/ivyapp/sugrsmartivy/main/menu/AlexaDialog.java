/*
 * Runs a multi-step prompt in a dialog fragment, where type selects one of four sets of title,
 * subtitle and button texts. A tap either advances type by one and redraws the texts in place, or
 * dismisses the dialog and reports to the OnClickListener, or calls alexaDownloadBtnClick. That
 * method opens a web link if the app with package com.amazon.dee.app is installed, and its Play
 * Store page otherwise. onSaveInstanceState stores the step, the finish flag and the four texts,
 * and onCreateView restores them before looking up the views that setText writes to.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseDialogFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.ble.AmOtaManager;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomBoldTextView;

import java.util.Locale;

public class AlexaDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * 1.跳过更新
     * 2.是否连接Alexa
     * 3.下载Alexa
     * 4.即将离开
     */
    private String updataString;
    private String cancelString;
    private String titleString;
    private String subtitleString;
    /**
     * Current step. It stays 0 with the four-string constructor, and 0 matches no case in setText,
     * so the passed texts are shown unchanged. Steps 1 to 4 overwrite all four texts from
     * resources.
     */
    private int type;
    private CustomBoldTextView cancel;
    private CustomBoldTextView updata;
    private CustomBoldTextView title;
    private CustomBoldTextView subtitle;
    /**
     * Read only in alexaDownloadBtnClick: when true and the app is installed, the listener's
     * finish() runs before the link opens.
     */
    private boolean mFinish = false;
    /**
     * May be null, and every callback site checks it. It is not saved with the state, so a dialog
     * rebuilt by the system has no listener until setOnClickListener is called again.
     */
    private OnClickListener mListener;
    /**
     * yes and cancel receive the step the dialog closed at, as onClick shows: 1 for yes, 2 or 4
     * for cancel.
     */
    public interface OnClickListener{
        void yes(int type);
        void cancel(int type);

        void finish();
    }
    /**
     * Leaves type at 0 so these four texts are the ones displayed.
     */
    public AlexaDialog(String updataString, String cancelString, String titleString, String subtitleString) {
        this.updataString = updataString;
        this.cancelString = cancelString;
        this.titleString = titleString;
        this.subtitleString = subtitleString;
    }
    /**
     * Starts at the given step; SuccessOrFailedFragment passes step 3 with finish=false.
     */
    public AlexaDialog(int type,boolean finish) {
        this.type = type;
        mFinish = finish;
    }

    /**
     * Used when the system rebuilds the dialog; the step, the flag and the texts come back from
     * the saved state in onCreateView.
     */
    public AlexaDialog() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putBoolean("finish", mFinish);
        // Stored in a fixed order; onCreateView reads the array back by index 0 to 3.
        outState.putStringArray("texts", new String[]{updataString, cancelString, titleString, subtitleString});
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restores before setText runs, so a recreated dialog shows the same step as before.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            mFinish = savedInstanceState.getBoolean("finish");
            String[] texts = savedInstanceState.getStringArray("texts");
            updataString = texts[0];
            cancelString = texts[1];
            titleString = texts[2];
            subtitleString = texts[3];
        }
        View v = inflater.inflate(R.layout.alexa_dialog, container, false);
        cancel = v.findViewById(R.id.dialog_cancel);
        title = v.findViewById(R.id.text_view1);
        subtitle = v.findViewById(R.id.text_view4);
        updata = v.findViewById(R.id.dialog_updata);
        cancel.setOnClickListener(this);
        updata.setOnClickListener(this);
        // Must come after all four views are assigned above, because setText writes to each of
        // them.
        setText();
        return v;
    }

    private void setText() {
        // Example: type 2 shows yes_to_alexa and skip_for_now. Tapping the update button moves
        // type to 3, and this switch then swaps in good_go and take_download.
        switch (type) {
            case 1:
                updataString = getString(R.string.proceed_update);
                cancelString = getString(R.string.yes_skip_update);
                titleString = getString(R.string.skip_update);
                subtitleString = getString(R.string.functionality_device);
                break;
            case 2:
                updataString = getString(R.string.yes_to_alexa);
                cancelString = getString(R.string.skip_for_now);
                titleString = getString(R.string.want_connect);
                subtitleString = getString(R.string.able_use);
                break;
            case 3:
                updataString = getString(R.string.good_go);
                cancelString = getString(R.string.take_download);
                titleString = getString(R.string.alexa_downloaded);
                subtitleString = getString(R.string.before_amazon);
                break;
            case 4:
                updataString = getString(R.string.take_alexa);
                cancelString = getString(R.string.never_mind);
                titleString = getString(R.string.about_leave);
                subtitleString = getString(R.string.get_lost);
                break;
        }
        updata.setText(updataString);
        cancel.setText(cancelString);
        title.setText(titleString);
        subtitle.setText(subtitleString);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                // Cancel button by step: 1 moves on to 2, 2 and 4 close and report cancel, and 3
                // opens the download path.
                if (type == 1) {
                    type++;
                    setText();
                } else if (type == 2) {
                    // Dismisses first, then reports the step at which the dialog closed.
                    this.dismiss();
                    if (mListener != null){
                        mListener.cancel(type);
                    }
                } else if (type == 3) {
                    alexaDownloadBtnClick(getActivity());
                } else if (type == 4) {
                    this.dismiss();
                    if (mListener != null){
                        mListener.cancel(type);
                    }
                }
                break;
            case R.id.dialog_updata:
                // Update button by step: 1 closes and reports yes, 2 and 3 advance one step, and 4
                // opens the download path.
                if (type == 1) {
                    this.dismiss();
                    if (mListener != null){
                        mListener.yes(type);
                    }
                } else if (type == 2) {
                    type++;
                    setText();
                } else if (type == 3) {
                    type++;
                    setText();
                } else if (type == 4) {
                    alexaDownloadBtnClick(getActivity());
                }
                break;
        }
    }
    public void setOnClickListener(OnClickListener listener){
        this.mListener = listener;
    }
    private void alexaDownloadBtnClick(Context context) {
        // A detached dialog has no context, so the tap does nothing.
        if(context == null)return;
        //判断是否安装了亚马逊的alexa
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
        if (launchIntent != null) {
            // finish() fires before the link activity starts, and only when the dialog was built
            // with finish=true.
            if (mFinish){
                if(mListener != null){
                    mListener.finish();
                }
            }
            Intent alexaIntent = new Intent(Intent.ACTION_VIEW);
            // The launch intent is not started; it only decides that this web link is opened.
            Uri uri = Uri.parse("https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway");
            alexaIntent.setData(uri);
            startActivity(alexaIntent);
            // Reports state 888 to the OTA status callback, but only when one is registered.
            if(AmOtaManager.getInstance().getOtaStatusCallback() != null){
                AmOtaManager.getInstance().getOtaStatusCallback().onStateChanged(888);
            }
        } else {//跳往google play商店下载应用
            // The format only puts the package name into the store URL.
            Intent launchPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.CHINA,
                    "https://play.google.com/store/apps/details?id=%s",
                    "com.amazon.dee.app")));
            startActivity(launchPlayStore);
        }
    }
}
