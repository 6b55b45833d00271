/*
 * Shows the result of a device set-up or update step and sends its two buttons back to the hosting
 * NewVersionActivity. The result code arrives in the "type" argument and is read once in initView
 * into mType. Both initView, which picks the texts and colors, and onClick, which picks the
 * action, depend on that value. For code 1 the confirm button opens an AlexaDialog at step 3.
 * Codes 2, 3 and 4 call the activity's reconnectDevice or onUpdate, and the cancel button calls
 * setOnBackClickListener while the fragment is attached.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.device;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.menu.AlexaDialog;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomBoldTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;

/**
 * 更新结果的页面
 */

public class SuccessOrFailedFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 结果
     * 1.设置成功
     * 2.连接断开
     * 3.设置失败
     * 4.设置失败
     */
    int mType = 1;
    private String TAG = "SuccessOrFailedFragment";
    @Override
    protected int setLayoutId() {
        return R.layout.fragment_update_successful_or_failed;
    }
    @Override
    protected void initView(View view) {
        // Without arguments mType keeps its default 1, so the success texts are shown. A bundle
        // without a "type" key reads as 0, which matches no branch below and leaves the layout's
        // own texts in place.
        if(getArguments() != null){
            this.mType = getArguments().getInt("type");
            Log.d(TAG, "mType:" + mType);
        }
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // Only code 1 relabels the two buttons; codes 2, 3 and 4 keep the button labels from the
        // layout.
        if(mType == 1){
            ((CustomBoldTextView) view.findViewById(R.id.ok)).setText("Connect to Alexa");
            ((CustomBoldTextView) view.findViewById(R.id.cancel)).setText("Skip for Now");
            ((CustomBoldTextView) view.findViewById(R.id.title)).setText("Set-Up Successful");
            // Code 1 applies this green to both the title and the description. The failure codes
            // color only the title red and leave the description color as the layout sets it.
            int greenColor = Color.parseColor("#8CC63F");
            ((CustomBoldTextView) view.findViewById(R.id.title)).setTextColor(greenColor);
            ((CustomLightTextView) view.findViewById(R.id.description)).setText(R.string.ota_successful);
            ((CustomLightTextView) view.findViewById(R.id.description)).setTextColor(greenColor);
        }else if(mType == 2){
            ((CustomBoldTextView) view.findViewById(R.id.title)).setText("Connection Lost");
            ((CustomBoldTextView) view.findViewById(R.id.title)).setTextColor(Color.parseColor("#FD0E10"));
            ((CustomLightTextView) view.findViewById(R.id.description)).setText(R.string.connection_failed_tip1);
        }else if(mType == 3 || mType == 4){
            ((CustomBoldTextView) view.findViewById(R.id.title)).setText("Set-Up Failed");
            ((CustomBoldTextView) view.findViewById(R.id.title)).setTextColor(Color.parseColor("#FD0E10"));
            ((CustomLightTextView) view.findViewById(R.id.description)).setText(R.string.set_up_failed_tip1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ok:
                if(mType == 1){
                    // Opens at step 3 with finish=false, so the dialog's download path never calls
                    // finish() on this listener.
                    AlexaDialog alexaDialog = new AlexaDialog(3,false);
                    alexaDialog.setOnClickListener(new AlexaDialog.OnClickListener() {
                        @Override
                        public void finish() {
                        }
                        @Override
                        public void yes(int type) {

                        }
                        @Override
                        public void cancel(int type) {
                            // Returns early if the fragment is detached by the time the dialog
                            // reports back, before the activity cast.
                            if(getActivity() == null)return;
                            ((NewVersionActivity) getActivity()).setOnBackClickListener();
                        }
                    });
                    // Uses the child fragment manager, so the dialog belongs to this fragment
                    // rather than to the activity.
                    alexaDialog.show(getChildFragmentManager(),null);
                }else if(mType == 2){
                    ((NewVersionActivity) getActivity()).reconnectDevice();
                }else if(mType == 3){
                    ((NewVersionActivity) getActivity()).onUpdate();
                }else if(mType == 4){
                    ((NewVersionActivity) getActivity()).onUpdate();
                }
                break;
            case R.id.cancel:
                // A detached fragment has no activity to cast, so the click is ignored.
                if(getActivity() == null)return;
                ((NewVersionActivity) getActivity()).setOnBackClickListener();
                break;
        }
    }
}
