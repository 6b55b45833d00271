/*
 * Expandable FAQ entry that shows a title ending in a plus or an up-arrow icon above a description
 * area that slides open and shut. The constructor reads the attributes, builds both title
 * spannables and fills the description area. After 80 ms it records that area's height and hides
 * it. Title taps and colseOrOpen start height animators that resize descLayout between 0 and that
 * recorded height. The open flag tracks which state the entry is in.
 */
package com.quarinex.ivyapp.sugrsmartivy.widget.faq;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomBoldTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;

public class FaqLayout extends LinearLayout {
    /**
     * True while the description area is expanded or expanding.
     */
    private boolean open;
    private LinearLayout descLayout;
    private CustomLightTextView tilte;
    private ValueAnimator mStartAnimator;
    private ValueAnimator mCloseAnimator;
    /**
     * Expanded height of descLayout in px, recorded by the delayed runnable; it stays 0 until that
     * runnable has run.
     */
    private int height;
    /**
     * Title plus a trailing placeholder space carrying the plus icon; shown while collapsed.
     */
    private SpannableString addSpannable;
    private SpannableString lessSpannable;
    private CustomLightTextView desc;
    private SpannableString textSpanned2;
    private String trim;
    private OnItemClickListener listener;

    public FaqLayout(Context context) {
        this(context, null);
    }

    public FaqLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaqLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so root is this view and the inflated children become its
        // children.
        final View root = LayoutInflater.from(context).inflate(R.layout.view_faq, this, true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FaqLayout);
        String topTitle = typedArray.getString(R.styleable.FaqLayout_faqTopTitle);
        String titleStr = typedArray.getString(R.styleable.FaqLayout_faqTitle);
        String descStr = typedArray.getString(R.styleable.FaqLayout_faqDesc);
        int resourceId = typedArray.getResourceId(R.styleable.FaqLayout_faqViewLayout, 0);

        typedArray.recycle();
        //标题
        if (!TextUtils.isEmpty(topTitle)) {
            ViewStub viewStub = root.findViewById(R.id.vs_faq);
            View topTitleLayout = viewStub.inflate();
            CustomBoldTextView topTitleView = topTitleLayout.findViewById(R.id.tv_v_faq_title);
            topTitleView.setText(topTitle);
        }
        tilte = root.findViewById(R.id.tv_faq_title);
        tilte.setText(titleStr);

        // Text size in px, truncated to an int; both icons are sized as squares of this, for
        // example 42.0 gives 42 by 42.
        int textSize = (int) tilte.getTextSize();
        //加号
        addSpannable = new SpannableString(tilte.getText().toString().trim() + " ");
        // The span covers only the last character, the appended space, so the icon replaces it;
        // "Title " of length 6 gets the span at 5 to 6.
        int length = addSpannable.length();
        Drawable addIcon = ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp);
        CustomImageSpan addIconSpan = new CustomImageSpan(addIcon, CustomImageSpan.ALIGN_CENTER);
        // Setting bounds is required because getSize returns bounds.right, which would be 0 for a
        // drawable with empty bounds.
        addIcon.setBounds(0, 0, textSize, textSize);
        addSpannable.setSpan(addIconSpan, length - 1, length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        tilte.setText(addSpannable);

        //减号
        Drawable lessIcon = ContextCompat.getDrawable(context, R.drawable.ic_expand_less_black_24dp);
        // The collapse icon uses the framework ImageSpan with baseline alignment, unlike the
        // centred CustomImageSpan on the plus icon.
        ImageSpan lessIconSpan = new ImageSpan(lessIcon, ImageSpan.ALIGN_BASELINE);
        lessIcon.setBounds(0, 0, textSize, textSize);

        // The title text now ends in the plus span's placeholder space; trim drops it, so both
        // spannables share the same base text.
        lessSpannable = new SpannableString(tilte.getText().toString().trim() + " ");
        int lessLength = lessSpannable.length();
        lessSpannable.setSpan(lessIconSpan, lessLength - 1, lessLength, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);


        descLayout = root.findViewById(R.id.ll_faq_layout);
        // The optional extra layout is inflated without a parent and appended to descLayout after
        // its existing children.
        if (resourceId != 0) {
            View child = View.inflate(context, resourceId, null);
            descLayout.addView(child);
        }
        // The description view is filled and shown only when text was given; otherwise the desc
        // field stays null.
        if (!TextUtils.isEmpty(descStr)) {
            desc = root.findViewById(R.id.tv_faq_desc);
            desc.setText(descStr);
            desc.setVisibility(VISIBLE);
        }
        tilte.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The area is made visible first so that the height animation can be seen; the
                // arrow title is set before the animation starts.
                if (!open) {
                    descLayout.setVisibility(VISIBLE);
                    tilte.setText(lessSpannable);
                    animateOpen();
                } else {
                    animateClose();
                }
                // The flag flips after the animation starts, and the listener is told on every tap
                // with the new state already stored.
                open = !open;
                if (listener != null)
                    listener.onCLick();
            }
        });
        // Measure the expanded height once laid out, then collapse
        descLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read while descLayout is still visible, so this is its laid-out height;
                // animateOpen needs it to have been stored first.
                height = descLayout.getHeight();
                descLayout.setVisibility(GONE);
            }
        }, 80);

    }

    /**
     * The argument is the current state: false expands, true collapses, and the open field is set
     * to the new state. The listener is not notified.
     */
    public void colseOrOpen(boolean open) {
        if (!open) {
            descLayout.setVisibility(VISIBLE);
            tilte.setText(lessSpannable);
            this.open = true;
            animateOpen();
        } else {
            this.open = false;
            animateClose();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Writes each animated value into the target's layout height and reassigns the params so the
     * view lays out again, for example 0 up to 250 px.
     */
    private ValueAnimator createDropAnimator(final View target, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.height = value;
                target.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    private void animateClose() {
        if (mCloseAnimator == null) {
            // The start height and the duration come from descLayout's height on the first close
            // and are reused by every later close.
            int origHeight = descLayout.getHeight();

            mCloseAnimator = createDropAnimator(descLayout, origHeight, 0);
            mCloseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    descLayout.setVisibility(GONE);
                    tilte.setText(addSpannable);
                }

                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    descLayout.setVisibility(GONE);
                    tilte.setText(addSpannable);
                }
            });
            // Duration is 0.8 ms per pixel, so 250 px closes in 200 ms.
            mCloseAnimator.setDuration((long) (origHeight * 0.8f));
            mCloseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        mCloseAnimator.start();
    }

    private void animateOpen() {
        if (mStartAnimator == null) {
            // Built once from the recorded height. After a close leaves the layout height at 0,
            // this animator grows it back to the full value.
            mStartAnimator = createDropAnimator(descLayout, 0, height);
            mStartAnimator.setDuration((long) (height * 0.8f));
            mStartAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        mStartAnimator.start();
    }

    /**
     * Callback fired after each tap on the title.
     */
    public interface OnItemClickListener {
        void onCLick();
    }
}
