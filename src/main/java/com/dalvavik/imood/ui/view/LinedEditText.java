/*
 * An EditText that draws a faint horizontal line under every text row across the visible area, and
 * forwards selection changes to any number of registered listeners.
 */
package com.dalvavik.imood.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class LinedEditText extends EditText {
    private List<OnSelectionChangedListener> listeners = new ArrayList<OnSelectionChangedListener>();

    public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinedEditText(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x40000000);
        float xStart, y, xStop;
        // Starts at the first line's baseline and steps by line height; y is in scrolled content
        // coordinates, so the loop stops at the bottom of the visible window.
        y = this.getLineBounds(0, null);
        int lineHeight = this.getLineHeight();
        while (y <= getScrollY() + getHeight()) {
            xStart = 0;
            xStop = getWidth();
            // Drawn one pixel below each baseline in 25% black, before super.onDraw so the text
            // lies on top.
            canvas.drawLine(xStart, y + 1, xStop, y + 1, paint);
            y += lineHeight;
        }
        super.onDraw(canvas);
    }

    public void addOnSelectionChangedListener(OnSelectionChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnSelectionChangedListener(OnSelectionChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // may be called from the super constructor before the list exists
        if (listeners == null) {
            return;
        }
        // Listeners are called in registration order; one added twice is called twice.
        for (OnSelectionChangedListener listener : listeners) {
            listener.onSelectionChanged(selStart, selEnd);
        }
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged(int selStart, int selEnd);
    }
}
