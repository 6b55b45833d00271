/*
 * A clickable text span that draws its text in a set color without an underline and forwards
 * clicks to an optional listener.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * TextView的文字点击事件
 */
public class TextClickableSpan extends ClickableSpan {
	private OnClickSpanListener onClickSpanListener;
	private int color;

	@Override
	public void onClick(View view) {
		if (onClickSpanListener != null) {
			onClickSpanListener.onClickTextSpan(view);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// color is 0, which is fully transparent, until setColor is called. The underline that
		// ClickableSpan draws by default is turned off.
		ds.setColor(color);
		ds.setUnderlineText(false);
	}

	public interface OnClickSpanListener {
		void onClickTextSpan(View view);
	}

	public void setOnClickSpanListener(OnClickSpanListener onClickSpanListener) {
		this.onClickSpanListener = onClickSpanListener;
	}

	public void setColor(int color) {
		this.color = color;
	}

}
