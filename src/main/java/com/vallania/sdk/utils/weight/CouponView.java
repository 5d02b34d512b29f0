/*
 * Draws a coupon-shaped badge. It is a gradient-filled rounded rectangle with semicircular notches
 * cut at 75% of the width, a dashed separator between the two sections, and a large percentage
 * with "%" and "OFF" on the left. The right section holds "COUPON" stacked one letter per row.
 * `initPaints` sets up paints and radii from display density when the view is built.
 * `onSizeChanged` creates the vertical gradient for the current height. `onDraw` rebuilds the
 * outline path and lays out all text on every draw. `setPercent` replaces the number and requests
 * a redraw.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 优惠券
 */
public class CouponView extends View {
    /**
     * Fraction of the width taken by the left section; the notches and the dashed separator sit at
     * this x.
     */
    public final float splitRatio = .75f;

    public final Path topHolePath = new Path();
    public final Path bottomHolePath = new Path();
    public final Path outlinePath = new Path();
    public final RectF bounds = new RectF();

    public Paint fillPaint;
    public Paint strokePaint;
    public Paint dashPaint;
    public Paint textPaint;

    public LinearGradient gradient;
    public float cornerRadius;
    public float holeRadius;

    /**
     * Gradient colors, applied from the top edge to the bottom edge.
     */
    public final int startColor = Color.parseColor("#FD7765");
    public final int endColor = Color.parseColor("#E73832");

    public final String offText = "OFF";
    public final String couponText = "COUPON";
    /**
     * Drawn as given, with no formatting; "50" until `setPercent` is called.
     */
    public String percent = "50";

    public CouponView(Context context) {
        super(context);
        initPaints();
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero height keeps the previous gradient, and before any gradient exists `fillPaint`
        // keeps its default color.
        if (h > 0) {
            // The starting point of the gradient: directly above (x, y) = (0, 0)
            gradient = new LinearGradient(
                    0, 0, 0, h,
                    startColor, endColor,
                    Shader.TileMode.CLAMP
            );
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Example: a 400 px wide view gives a 300 px left section and a 100 px right section.
        float leftWidth = w * splitRatio;
        float rightWidth = w - leftWidth;

        bounds.set(0, 0, w, h);
        outlinePath.reset();
        outlinePath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

        topHolePath.reset();
        bottomHolePath.reset();
        // The circles are centered on the top and bottom edges, so subtracting them leaves
        // half-circle notches of radius `holeRadius`.
        topHolePath.addCircle(leftWidth, 0, holeRadius, Path.Direction.CW);
        bottomHolePath.addCircle(leftWidth, h, holeRadius, Path.Direction.CW);

        outlinePath.op(topHolePath, Path.Op.DIFFERENCE);
        outlinePath.op(bottomHolePath, Path.Op.DIFFERENCE);

        if (gradient != null) {
            fillPaint.setShader(gradient);
        }
        canvas.drawPath(outlinePath, fillPaint);

        canvas.drawPath(outlinePath, strokePaint);

        // The separator is inset 8dp from the top and bottom so it stops short of the notches.
        canvas.drawLine(leftWidth,
                8 * getResources().getDisplayMetrics().density,
                leftWidth,
                h - 8 * getResources().getDisplayMetrics().density,
                dashPaint);

        float textLeft = 16 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(36 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        float numberTextWidth = textPaint.measureText(percent);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Places the baseline so the glyphs' ascent and descent are centered on the view's
        // vertical middle.
        float numberBaseline = h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(percent, textLeft, numberBaseline, textPaint);

        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        float percentSignX = textLeft + numberTextWidth + 4 * getResources().getDisplayMetrics().density;
        // Raised 13dp above the number's baseline, with a 4dp gap after the number.
        canvas.drawText("%", percentSignX, numberBaseline - 13 * getResources().getDisplayMetrics().density, textPaint);

        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(false);
        // Starts at the same x as "%" but on the number's baseline, so it sits under the percent
        // sign.
        canvas.drawText(offText, percentSignX, numberBaseline, textPaint);

        textPaint.setTextSize(8 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        // Center of the right section, shifted 5 raw pixels to the right.
        float centerX = leftWidth + rightWidth / 2f + 5;
        String rotatedText = couponText;
        float charHeight = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
        float letterSpacing = 0f;
        float totalTextHeight = rotatedText.length() * charHeight + (rotatedText.length() - 1) * letterSpacing;
        // Centers the stacked letters vertically: with h=120 and a 12 px row height, six letters
        // take 72 px and start at y=24.
        float startY = (h - totalTextHeight) / 2f;
        float currentY = startY;

        for (int i = 0; i < rotatedText.length(); i++) {
            String ch = String.valueOf(rotatedText.charAt(i));
            float chWidth = textPaint.measureText(ch);

            float chX = centerX - chWidth / 2f;
            // Ascent is negative, so subtracting it puts the top of each glyph at `currentY`.
            float chY = currentY - textPaint.getFontMetrics().ascent;

            canvas.drawText(ch, chX, chY, textPaint);
            currentY += charHeight + letterSpacing;
        }
    }

    /**
     * Set the text percentage
     */
    public void setPercent(String percent) {
        this.percent = percent;
        invalidate();
    }


    /**
     * Called from both constructors; stroke widths, dashes and radii use `density` (dp), and text
     * sizes use `scaledDensity` (sp).
     */
    public final void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(Color.parseColor("#80FFFFFF"));

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        dashPaint.setColor(Color.parseColor("#A6251E"));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density}, 0));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(8 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);

        cornerRadius = 6 * getResources().getDisplayMetrics().density;
        holeRadius = 6 * getResources().getDisplayMetrics().density;
    }
}
