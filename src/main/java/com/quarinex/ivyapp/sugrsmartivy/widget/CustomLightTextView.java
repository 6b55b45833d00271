/*
 * Text view that renders in the light typeface taken from the CustomFontManager singleton; the
 * font is applied from the BaseCustomTextView constructors.
 */
package com.quarinex.ivyapp.sugrsmartivy.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quarinex.ivyapp.sugrsmartivy.util.CustomFontManager;

public class CustomLightTextView extends BaseCustomTextView {


    public CustomLightTextView(Context context) {
        super(context);
    }

    public CustomLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setFont() {
        // Runs inside the superclass constructor, before any field initializers of this class
        // would run, so it reads only the singleton.
        setTypeface(CustomFontManager.getInstance().getLightFont());
    }
}
