package com.quarinex.ivyapp.sugrsmartivy.widget.guideview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose left drawable sits beside the first line of text rather than in the middle
 * of all lines, as a bullet for a paragraph.
 */
public class TextViewDrawable extends AppCompatTextView {

    public TextViewDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            // TextView centres the drawable in the text area; move it up to the first line.
            int textHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
            int offset = (getLineHeight() - textHeight) / 2;
            left.setBounds(0, offset, left.getIntrinsicWidth(), offset + left.getIntrinsicHeight());
        }
        super.onDraw(canvas);
    }
}
