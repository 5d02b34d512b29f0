/*
 * Draws a coupon ticket: a gradient-filled rounded rectangle with round notches cut into its top
 * and bottom edges at three quarters of the width, a dashed divider between the notches, a large
 * percentage with a small "%" and "OFF" on the left, and "COUPON" stacked letter by letter on the
 * right. Both constructors set the gradient colours and call initPaints, which converts the dp and
 * sp sizes to pixels. onSizeChanged rebuilds the gradient for the new height, onDraw rebuilds
 * every path on each frame, and setPercent changes the number and requests a redraw.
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
 * 优惠券控件
 */
public class CouponView extends View {

    /**
     * Drawn as given with the "%" added separately; setPercent accepts any string.
     */
    public String percent = "50";
    public final String offText = "OFF";
    public final String couponText = "COUPON";


    public Paint fillPaint;    // 填充笔
    public Paint outlinePaint; // 描边笔
    public Paint dashPaint;    // 虚线笔
    public Paint textPaint;    // 文本笔

    public float outerRadius;  // 外层圆角矩形半径
    public float notchRadius;  // 缺口半径（上下）

    /**
     * Fraction of the width where the notches and divider sit; a 200 px wide view places them at x
     * = 150.
     */
    public final float splitRatio = 0.75f;  // 竖线位置

    public final int startColor;
    public final int endColor;
    public LinearGradient gradient;

    public final Path notchTopPath = new Path();
    public final Path notchBottomPath = new Path();

    public final Path outlinePath = new Path();

    public final RectF bounds = new RectF();

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startColor = Color.parseColor("#FD7765");
        endColor = Color.parseColor("#E73832");
        initPaints();
    }

    public CouponView(Context context) {
        super(context);
        startColor = Color.parseColor("#FD7765");
        endColor = Color.parseColor("#E73832");
        initPaints();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped while the height is 0; until a positive height arrives, fillPaint has no shader
        // and fills with its own colour.
        if (h > 0) {
            gradient = new LinearGradient(
                    0, 0, 0, h,
                    startColor, endColor,
                    Shader.TileMode.CLAMP
            );
        }
    }

    @Override
    public final void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        float splitX = width * splitRatio;

        // 1️⃣ 圆角矩形路径
        bounds.set(0, 0, width, height);
        outlinePath.reset();
        outlinePath.addRoundRect(bounds, outerRadius, outerRadius, Path.Direction.CW);

        // 2️⃣ 打出上下凹口
        notchTopPath.reset();
        notchBottomPath.reset();
        // Notch circles are centred on the top and bottom edges, so DIFFERENCE removes a half-disc
        // of radius notchRadius from each edge and both the fill and the stroke follow the
        // cut-outs.
        notchTopPath.addCircle(splitX, 0, notchRadius, Path.Direction.CW);
        notchBottomPath.addCircle(splitX, height, notchRadius, Path.Direction.CW);

        outlinePath.op(notchTopPath, Path.Op.DIFFERENCE);
        outlinePath.op(notchBottomPath, Path.Op.DIFFERENCE);

        // 3️⃣ 填充渐变
        if (gradient != null) {
            fillPaint.setShader(gradient);
        }
        canvas.drawPath(outlinePath, fillPaint);

        // 4️⃣ 描边
        canvas.drawPath(outlinePath, outlinePaint);

        // 5️⃣ 虚线
        canvas.drawLine(splitX, 8f * getResources().getDisplayMetrics().density, splitX, height - 8f * getResources().getDisplayMetrics().density, dashPaint);

        float leftPadding = 16f * getResources().getDisplayMetrics().density;
        // textPaint is reused for every label, so each size and bold setting must come before its
        // own drawText, and the percent width is measured while the 36 sp size is still set.
        textPaint.setTextSize(36f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        float percentWidth = textPaint.measureText(percent);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the digits vertically: ascent is negative, so with height 60, ascent -34 and
        // descent 9 the baseline is 30 + 12.5 = 42.5.
        float baseY = height / 2f - (fm.ascent + fm.descent) / 2f;

        canvas.drawText(percent, leftPadding, baseY, textPaint);

        textPaint.setTextSize(18f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        // “%” 符号
        float percentSymbolX = leftPadding + percentWidth + 4f * getResources().getDisplayMetrics().density;
        // The "%" is drawn at 18 sp and raised 13 dp above the digits' baseline, and "OFF" shares
        // its x on the digits' baseline, so the two stack to the right of the number.
        canvas.drawText("%", percentSymbolX, baseY - 13f * getResources().getDisplayMetrics().density, textPaint);
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
        // OFF
        textPaint.setFakeBoldText(false);
        canvas.drawText(offText, percentSymbolX, baseY, textPaint);

        // COUPON（虚线右侧中央竖向文本）
        float rightCenterX = splitX + (width - splitX) / 2 + 5f; // 右侧水平中心
        textPaint.setTextSize(8f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);
        float letterSpacing = 0f * getResources().getDisplayMetrics().density;
        float totalHeight = couponText.length() * (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) + (couponText.length() - 1) * letterSpacing;
        // Centres the letter column: with letterSpacing 0, six letters of line height 11 make a 66
        // px block, so in a 100 px view the first letter's top is at 17.
        float startY = (height - totalHeight) / 2;


        float charHeight = (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
        for (int i = 0; i < couponText.length(); i++) {
            String ch = String.valueOf(couponText.charAt(i));
            float charWidth = textPaint.measureText(ch);
            float x = rightCenterX - charWidth / 2;
            // Subtracting the negative ascent moves the baseline down so each letter's top sits at
            // startY; each letter is centred on rightCenterX by its own width.
            canvas.drawText(ch, x, startY - textPaint.getFontMetrics().ascent, textPaint);
            startY += charHeight + letterSpacing;
        }
    }

    /**
     * fillPaint gets no colour because the gradient shader supplies it; corner and notch radii are
     * both 6 dp.
     */
    public final void initPaints() {
        // 填充笔
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 描边笔
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.parseColor("#80FFFFFF"));

        // 虚线笔
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        dashPaint.setColor(Color.parseColor("#A6251E")); // 深红色虚线
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4f * getResources().getDisplayMetrics().density, 4f * getResources().getDisplayMetrics().density}, 0));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(8f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);

        // 圆角和凹口尺寸（dp转px）
        outerRadius = 6f * getResources().getDisplayMetrics().density;
        notchRadius = 6f * getResources().getDisplayMetrics().density;
    }

    public void setPercent(String value) {
        this.percent = value;
        invalidate();
    }
}
