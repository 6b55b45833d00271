/*
 * Compound view that inflates view_faq_image into itself. Its constructor fills the title text,
 * the image and the description from three XML attributes. Nothing is kept in fields, so the
 * content is fixed once the view is built.
 */
package com.quarinex.ivyapp.sugrsmartivy.widget.faq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.widget.CustomLightTextView;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;

public class FaqIndicatorsLayout extends LinearLayout {

    public FaqIndicatorsLayout(Context context) {
        this(context, null);
    }

    public FaqIndicatorsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaqIndicatorsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = LayoutInflater.from(context).inflate(R.layout.view_faq_image, this, true);
        // With null attrs, as from the one-argument constructor, the array holds only defaults, so
        // both strings come back null and the text views show empty text.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FaqIndicatorsLayout);
        String text = typedArray.getString(R.styleable.FaqIndicatorsLayout_faqInText);
        String desc = typedArray.getString(R.styleable.FaqIndicatorsLayout_faqInTextDesc);
        int resourceId = typedArray.getResourceId(R.styleable.FaqIndicatorsLayout_faqInImage, 0);
        // Recycled exactly once, after every value has been copied out of the array.
        typedArray.recycle();
        CustomLightTextView textView = root.findViewById(R.id.tv_faq_in_text);
        textView.setText(text);
        ImageView imageView = root.findViewById(R.id.iv_faq_in_image);
        // A resource id of 0 means the attribute was absent; the image view then keeps whatever
        // the inflated layout gives it.
        if (resourceId != 0) {
            Drawable drawable = Utils.getDrawable(context, resourceId);
            imageView.setImageDrawable(drawable);
        }
        CustomLightTextView descTv = root.findViewById(R.id.tv_faq_in_desc);
        descTv.setText(desc);


    }
}
