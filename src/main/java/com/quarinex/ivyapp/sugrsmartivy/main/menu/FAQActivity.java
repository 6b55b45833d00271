/*
 * Shows a static FAQ screen of nineteen expandable FaqLayout entries inside a scroll view. It also
 * sets up a back button, a bold title, a footer with the app version, and a floating button that
 * scrolls back to the top. initChange collects the entries into data in layout order and gives
 * each a click listener that carries its list index. When a different entry is clicked, the
 * listener closes the entry recorded in mLast; opening the clicked entry itself is left to
 * FaqLayout.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.base.BaseActivity;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;
import com.quarinex.ivyapp.sugrsmartivy.widget.faq.FaqLayout;
import com.quarinex.ivyapp.sugrsmartivy.widget.faq.WorkaroundNestedScrollView;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends BaseActivity {
    /**
     * List position equals the index passed to setListener, so mLast can look up the previously
     * clicked entry.
     */
    private List<FaqLayout> data;
    private FaqLayout lastLayout;
    /**
     * -1 means no entry has been clicked yet, so there is nothing to close.
     */
    private int mLast = -1;
    @Override
    protected void initView() {
        setContentView(R.layout.activity_faq);
        // The shared header's right item is hidden but keeps its space.
        findViewById(R.id.common_right).setVisibility(View.INVISIBLE);
        TextView backView = findViewById(R.id.common_left);
        backView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(this,R.drawable.bt_back),null,null,null);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_fqa_title)).getPaint().setFakeBoldText(true);
        CustomLightTextView faqBottom = findViewById(R.id.tv_faq_bottom);
        // Inserts the app's version name into the for_settings string.
        String text = getString(R.string.for_settings,Utils.getVersionName(this));
        SpannableString span = new SpannableString(text);
        // Colors characters 28 to 37, because the end index 38 is exclusive. The indices are
        // fixed, so a formatted text shorter than 38 characters makes setSpan throw.
        span.setSpan(new ForegroundColorSpan(Utils.getColor(this,R.color.green_2A9B2E)),28,38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        faqBottom.setText(span);
        final WorkaroundNestedScrollView faq = findViewById(R.id.ns_faq);
        FloatingActionButton fb_faq = findViewById(R.id.fb_faq);
        fb_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the FAQ back to the top with animation.
                faq.smoothScrollTo(0, 0);
            }
        });
        initChange();
    }

    private void initChange() {
        FaqLayout flFaq_01 = findViewById(R.id.fl_faq_01);
        FaqLayout flFaq_02 = findViewById(R.id.fl_faq_02);
        FaqLayout flFaq_03 = findViewById(R.id.fl_faq_03);
        FaqLayout flFaq_04 = findViewById(R.id.fl_faq_04);
        FaqLayout flFaq_05 = findViewById(R.id.fl_faq_05);
        FaqLayout flFaq_06 = findViewById(R.id.fl_faq_06);
        FaqLayout flFaq_07 = findViewById(R.id.fl_faq_07);
        FaqLayout flFaq_08 = findViewById(R.id.fl_faq_08);
        FaqLayout flFaq_09 = findViewById(R.id.fl_faq_09);
        FaqLayout flFaq_10 = findViewById(R.id.fl_faq_10);
        FaqLayout flFaq_11 = findViewById(R.id.fl_faq_11);
        FaqLayout flFaq_12 = findViewById(R.id.fl_faq_12);
        FaqLayout flFaq_13 = findViewById(R.id.fl_faq_13);
        FaqLayout flFaq_14 = findViewById(R.id.fl_faq_14);
        FaqLayout flFaq_15 = findViewById(R.id.fl_faq_15);
        FaqLayout flFaq_16 = findViewById(R.id.fl_faq_16);
        FaqLayout flFaq_17 = findViewById(R.id.fl_faq_17);
        FaqLayout flFaq_18 = findViewById(R.id.fl_faq_18);
        FaqLayout flFaq_19 = findViewById(R.id.fl_faq_19);
        // add with rising indices from 0 is the same as appending, so data.get(i) is the entry
        // given index i below.
        data = new ArrayList<>();
        data.add(0,flFaq_01);
        data.add(1,flFaq_02);
        data.add(2,flFaq_03);
        data.add(3,flFaq_04);
        data.add(4,flFaq_05);
        data.add(5,flFaq_06);
        data.add(6,flFaq_07);
        data.add(7,flFaq_08);
        data.add(8,flFaq_09);
        data.add(9,flFaq_10);
        data.add(10,flFaq_11);
        data.add(11,flFaq_12);
        data.add(12,flFaq_13);
        data.add(13,flFaq_14);
        data.add(14,flFaq_15);
        data.add(15,flFaq_16);
        data.add(16,flFaq_17);
        data.add(17,flFaq_18);
        data.add(18,flFaq_19);
        setListener(flFaq_01,0);
        setListener(flFaq_02,1);
        setListener(flFaq_03,2);
        setListener(flFaq_04,3);
        setListener(flFaq_05,4);
        setListener(flFaq_06,5);
        setListener(flFaq_07,6);
        setListener(flFaq_08,7);
        setListener(flFaq_09,8);
        setListener(flFaq_10,9);
        setListener(flFaq_11,10);
        setListener(flFaq_12,11);
        setListener(flFaq_13,12);
        setListener(flFaq_14,13);
        setListener(flFaq_15,14);
        setListener(flFaq_16,15);
        setListener(flFaq_17,16);
        setListener(flFaq_18,17);
        setListener(flFaq_19,18);
    }
    // 展开新的条目时收起上一个展开的条目
    private void setListener(FaqLayout flFaq,final int index) {
        flFaq.setOnItemClickListener(new FaqLayout.OnItemClickListener() {
            @Override
            public void onCLick() {
                // Example: tapping flFaq_03 sets mLast from -1 to 2. A later tap on flFaq_05 calls
                // colseOrOpen(true) on data.get(2) and sets mLast to 4. Tapping the same entry
                // again changes nothing here.
                if (mLast != index){
                    if (mLast != -1){
                        data.get(mLast).colseOrOpen(true);
                    }
                    mLast = index;
                }
            }
        });
    }
}
