/*
 * A TextView sized and drawn to the tight ink bounds of its text rather than its line height and
 * padding. onMeasure sets the size from the bounds, and onDraw shifts the text so those bounds
 * start at the view's top-left corner.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

public final class TextBoundsView extends TextView {
    public final Rect bounds = new Rect();
    /**
     * The TextView's own paint, so text size set on the view applies here; onDraw sets color and
     * antialiasing on it.
     */
    public final TextPaint paint = getPaint();

    public TextBoundsView(Context context) {
        super(context);
    }

    // Measures to the tight bounds of the text.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        String text = getText().toString();
        int length = text.length();
        paint.getTextBounds(text, 0, length, bounds);
        // Empty text gets zero width.
        if (length == 0) bounds.right = bounds.left;
        // Height is bottom minus top, where top is negative above the baseline: top -12 and bottom
        // 3 give 15.
        setMeasuredDimension(bounds.right - bounds.left, -bounds.top + bounds.bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        String text = getText().toString();
        int length = text.length();
        paint.getTextBounds(text, 0, length, bounds);
        if (length == 0) bounds.right = bounds.left;
        int left = bounds.left;
        int bottom = bounds.bottom;
        bounds.offset(-bounds.left, -bounds.top);
        paint.setAntiAlias(true);
        paint.setColor(getCurrentTextColor());
        // x = -left moves the ink to x 0; with top -12 and bottom 3, the offset bottom is 15 and y
        // = 15 - 3 = 12, placing the baseline 12 px down.
        canvas.drawText(text, -left, bounds.bottom - bottom, paint);
    }
}
