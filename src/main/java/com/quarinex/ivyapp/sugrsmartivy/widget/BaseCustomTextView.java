/*
 * Text view base class that applies a typeface from setFont right after each of the three view
 * constructors runs. Views built in code and views inflated from XML both get their font when they
 * are created.
 */
package com.quarinex.ivyapp.sugrsmartivy.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class BaseCustomTextView extends AppCompatTextView {
    public BaseCustomTextView(Context context) {
        super(context);
        setFont();
    }

    public BaseCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public BaseCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    protected abstract void setFont();
}
