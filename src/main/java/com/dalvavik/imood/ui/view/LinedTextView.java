/*
 * A TextView with faint lines one pixel below each row's baseline, from the first line to the
 * bottom of the visible area, drawn beneath the text as in LinedEditText.
 */
package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LinedTextView extends TextView {

	public LinedTextView(Context context) {
		super(context);
	}

	public LinedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x40000000);
		float xStart, y, xStop;
		y = this.getLineBounds(0, null);
		int lineHeight = this.getLineHeight();
		// Uses the scrolled bottom edge so lines still fill the view when the content is scrolled.
		while (y <= getScrollY() + getHeight()) {
			xStart = 0;
			xStop = getWidth();
			canvas.drawLine(xStart, y + 1, xStop, y + 1, paint);
			y += lineHeight;
		}
		super.onDraw(canvas);
	}
}
