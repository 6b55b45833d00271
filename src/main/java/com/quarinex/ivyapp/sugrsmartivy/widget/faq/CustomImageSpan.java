/*
 * Image span that places its drawable against the surrounding text. getSize reports the drawable's
 * right edge as the span width and rewrites the line's font metrics around the image height. draw
 * then translates the canvas so the image sits on the line bottom, just above the descent, or
 * centred on the glyphs, depending on the alignment.
 */
package com.quarinex.ivyapp.sugrsmartivy.widget.faq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CustomImageSpan extends ImageSpan {
    /**
     * The font-centre alignment, the value of ImageSpan.ALIGN_CENTER that FaqLayout passes; draw()
     * compares mVerticalAlignment against it.
     */
    private static final int ALIGN_FONTCENTER = ALIGN_CENTER;

    public CustomImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public CustomImageSpan(Context context, int resourceId, int verticalAligment) {
        super(context, resourceId, verticalAligment);
    }

    public CustomImageSpan(Drawable b, int verticalAligment) {
        super(b, verticalAligment);
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Default placement puts the drawable's bottom on the line bottom; the branches below
        // adjust it for baseline and centre alignment.
        int transY = bottom - b.getBounds().bottom;
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= fontMetricsInt.descent;
        } else if (mVerticalAlignment == ALIGN_FONTCENTER) {
            // Centre of the glyph box, for example baseline y 100, ascent -30 and descent 8 give
            // (70 + 108) / 2 = 89, so a 40 px tall image gets transY 89 - 20 = 69.
            int textCenter = (y + fontMetricsInt.ascent + y + fontMetricsInt.descent) / 2;
            int imgCenter = b.getBounds().bottom / 2;
            transY = textCenter - imgCenter;
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * 修改图片与文字的显示位置
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.bottom - fontMetrics.top;
            int drHeight = rect.bottom - rect.top;
            // Metrics are centred on the image and shifted up by a quarter of the font height; a
            // 40 px image with font height 46 gives ascent -31 and bottom 9, using integer
            // division.
            fm.ascent = -(drHeight / 2 + fontHeight / 4);
            fm.bottom = drHeight / 2 - fontHeight / 4;
            fm.top = fm.ascent;
            fm.descent = fm.bottom;
        }
        // The width is the bounds' right edge, so the drawable's bounds must be set before the
        // text is measured.
        return rect.right;
    }
}
