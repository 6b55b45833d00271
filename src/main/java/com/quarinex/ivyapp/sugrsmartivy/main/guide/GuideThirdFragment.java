/*
 * Builds the last onboarding page: a rounded green start button, a paragraph whose first
 * characters are bold, and the tap that ends onboarding. Tapping start stores the FIRST_GUIDE flag
 * and opens MainActivity with the "my_device" argument and FLAG_ACTIVITY_CLEAR_TOP. It then
 * finishes the hosting activity, so back does not return to the guide.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.guide;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.app.AppManager;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseFragment;
import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;
import com.quarinex.ivyapp.sugrsmartivy.util.ConstantUtils;
import com.quarinex.ivyapp.sugrsmartivy.util.SharedPreferencesUtils;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomBoldTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;
import com.quarinex.ivyapp.sugrsmartivy.widget.guideview.TextViewDrawable;

/**
 * 第三个引导页fragment
 */

public class GuideThirdFragment extends BaseFragment {

    public static GuideThirdFragment newFragment() {
        return new GuideThirdFragment();
    }
    @Override
    protected int setLayoutId() {
        return R.layout.fragment_guide_third;
    }
    @Override
    protected void initView(View view) {

        //圆角背景
        int radius ;
        // Converts 20 dp using the activity. When detached it falls back to 40 px, which equals 20
        // dp on a screen of density 2.0.
        if (getActivity() != null) {
            radius = Utils.dp2px(getActivity(), 20);
        }else {
            radius = 40;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Utils.getColor(getActivity(),R.color.green_8CC63F));
        // One radius rounds all four corners of the button background.
        drawable.setCornerRadius(radius);

        //开始按钮
        CustomBoldTextView started = view.findViewById(R.id.tv_guide_third_started);
        started.setBackground(drawable);

        //前23个字符加粗
        TextViewDrawable guidThirdFour = view.findViewById(R.id.tv_guid_third_4);
        // Trimming makes index 0 the first visible character. The span covers indices 0 to 22, so
        // the text must be at least 23 characters long or setSpan throws.
        SpannableString ss = new SpannableString(guidThirdFour.getText().toString().trim());
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        ss.setSpan(span,0,23,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        guidThirdFour.setText(ss);

        started.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //记录引导页已看过,并跳入首页,此时返回键不再回到引导页
                SharedPreferencesUtils.getInstances(AppManager.getContext()).putApply(ConstantUtils.FIRST_GUIDE,true);
                // getMainIntent receives the activity; when detached this is null.
                startActivity(MainActivity.getMainIntent(getActivity(), "my_device").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                if (getActivity() != null) getActivity().finish();
            }
        });
    }
}
