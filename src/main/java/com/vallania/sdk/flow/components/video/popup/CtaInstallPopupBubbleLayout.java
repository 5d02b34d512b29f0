/*
 * A FrameLayout that paints its own speech-bubble background: a rounded rectangle with a small
 * arrow pointing down from the middle of its bottom edge. Sizes are fixed in dp at construction.
 * Inflation adds bottom padding equal to the arrow height so children stay inside the body.
 * onSizeChanged rebuilds the outline path, and dispatchDraw fills the path beneath the children
 * and strokes it above them.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class CtaInstallPopupBubbleLayout extends FrameLayout {

    public final Paint fillPaint;

    public final Paint strokePaint;

    public final Path bubblePath;

    /**
     * Corner, arrow and stroke sizes are pixel values converted once from dp in the constructor.
     */
    public float cornerRadius;

    public float arrowWidth;

    public float arrowHeight;

    public float strokeWidth;

    /**
     * Ensures the arrow padding is added only once, even if onFinishInflate runs again.
     */
    public boolean paddingApplied;

    public CtaInstallPopupBubbleLayout(Context context) {
        this(context, null);
    }

    public CtaInstallPopupBubbleLayout(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CtaInstallPopupBubbleLayout(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, giving smooth curved corners and arrow edges.
        this.fillPaint = new Paint(1);
        this.strokePaint = new Paint(1);
        this.bubblePath = new Path();
        try {
            setWillNotDraw(false);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so at density 2 the 12 dp radius becomes 24
            // px and the 5 dp arrow height 10 px.
            this.cornerRadius = TypedValue.applyDimension(1, 12.0f, context.getResources().getDisplayMetrics());
            this.arrowWidth = TypedValue.applyDimension(1, 10.0f, context.getResources().getDisplayMetrics());
            this.arrowHeight = TypedValue.applyDimension(1, 5.0f, context.getResources().getDisplayMetrics());
            this.strokeWidth = TypedValue.applyDimension(1, 0.5f, context.getResources().getDisplayMetrics());
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(-1);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(1090519039);
            this.strokePaint.setStrokeWidth(this.strokeWidth);
            this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
            this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        try {
            if (!this.paddingApplied) {
                this.paddingApplied = true;
                // Reserve room below the content for the arrow
                int round = Math.round(this.arrowHeight);
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + round);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // Reset first, so a size too small for the shape leaves an empty path, which
            // dispatchDraw then skips.
            this.bubblePath.reset();
            if (w > 0 && h > 0) {
                // Insetting by half the stroke width keeps the whole outline inside the view
                // bounds.
                float inset = this.strokeWidth / 2.0f;
                float right = ((float) w) - inset;
                float bottom = ((float) h) - inset;
                float bodyBottom = bottom - this.arrowHeight;
                if (right > inset && bodyBottom > inset) {
                    // The radius is clamped to half the body width and height so corners never
                    // overlap. Example at density 2, w=200, h=100: inset 0.5, right 199.5,
                    // bodyBottom 89.5, radius min(24, 99.5, 44.5) = 24, centerX 100, available
                    // 75.5, and halfArrow min(10, 75.5) = 10.
                    float radius = Math.min(Math.min(this.cornerRadius, (right - inset) / 2.0f), (bodyBottom - inset) / 2.0f);
                    float centerX = (right + inset) / 2.0f;
                    float available = Math.max(0.0f, (((right - inset) - (radius * 2.0f)) / 2.0f));
                    // The arrow half-width is limited to the straight stretch of the bottom edge
                    // between the two corners.
                    float halfArrow = Math.min(this.arrowWidth / 2.0f, available);
                    // Rounded rectangle with a downward arrow centered on the bottom edge
                    this.bubblePath.moveTo(inset + radius, inset);
                    this.bubblePath.lineTo(right - radius, inset);
                    this.bubblePath.quadTo(right, inset, right, inset + radius);
                    this.bubblePath.lineTo(right, bodyBottom - radius);
                    this.bubblePath.quadTo(right, bodyBottom, right - radius, bodyBottom);
                    this.bubblePath.lineTo(centerX + halfArrow, bodyBottom);
                    this.bubblePath.lineTo(centerX, bottom);
                    this.bubblePath.lineTo(centerX - halfArrow, bodyBottom);
                    this.bubblePath.lineTo(inset + radius, bodyBottom);
                    this.bubblePath.quadTo(inset, bodyBottom, inset, bodyBottom - radius);
                    this.bubblePath.lineTo(inset, inset + radius);
                    this.bubblePath.quadTo(inset, inset, inset + radius, inset);
                    this.bubblePath.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        try {
            if (!this.bubblePath.isEmpty()) {
                // The fill goes down before the children so they appear on top of it; the stroke
                // comes after, so children never cover the outline.
                canvas.drawPath(this.bubblePath, this.fillPaint);
            }
            super.dispatchDraw(canvas);
            if (!this.bubblePath.isEmpty()) {
                canvas.drawPath(this.bubblePath, this.strokePaint);
            }
        } catch (Exception ignored) {
        }
    }
}
