/*
 * A TextView that measures and draws itself from its text's tight glyph bounds, not the font's
 * line metrics, so stacked lines carry no extra padding. onMeasure and onDraw each recompute those
 * bounds from the current text into the shared textBounds.
 */
package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

public final class MeasuredTextView extends TextView {
    /**
     * This is the view's own paint, so text size and colour set on the view apply to measuring.
     */
    public final TextPaint paint = this.getPaint();
    public final Rect textBounds = new Rect();

    public MeasuredTextView(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        String text = this.getText().toString();
        int len = text.length();
        this.paint.getTextBounds(text, 0, len, this.textBounds);
        // Empty text gets zero width.
        if (len == 0) {
            Rect textBound = this.textBounds;
            textBound.right =
                    textBound.left;
        }
        Rect textBound1 = this.textBounds;
        // Height is bottom minus top; top is negative above the baseline.
        this.setMeasuredDimension(textBound1.right - textBound1.left,
                -textBound1.top + textBound1.bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        String text = this.getText().toString();
        int len = text.length();
        this.paint.getTextBounds(text, 0, len, this.textBounds);
        if (len == 0) {
            Rect textBound = this.textBounds;
            textBound.right =
                    textBound.left;
        }
        Rect textBound1 = this.textBounds;
        int left = textBound1.left;
        int bottom = textBound1.bottom;
        // Shifts the bounds so their top-left corner is at 0,0; bottom then equals the glyph
        // height.
        textBound1.offset(-left, -textBound1.top);
        this.paint.setAntiAlias(true);
        this.paint.setColor(getCurrentTextColor());
        // An x of -left cancels the left bearing. A y of height - original bottom equals -top, so
        // the glyph top sits at 0.
        canvas.drawText(text, -left, this.textBounds.bottom - bottom, this.paint);
    }
}
