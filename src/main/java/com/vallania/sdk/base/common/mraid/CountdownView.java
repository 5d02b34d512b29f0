/*
 * Circular countdown widget built on a TextView. It draws a filled inner circle, an outline ring,
 * centred text and a round-capped progress arc whose sweep is progress percent of 360 degrees.
 * CountdownRunnable drives it: each tick changes progress, rewrites the text from timeSeconds and
 * progressStep, and redraws. setTimeSeconds sets how long a run lasts and how often the text
 * changes, and setProgressType sets the starting end of progress.
 */
package com.vallania.sdk.base.common.mraid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.TextView;

import androidx.annotation.ColorInt;

/**
 * 
 * 
 *  倒计时视图
 */
public final class CountdownView extends TextView {

  public int outLineColor = 0;
  public int outLineWidth = 2;
  public ColorStateList inCircleColors = ColorStateList
    .valueOf(0);
  /**
   * This is the inner colour resolved for the last drawable state. drawableStateChanged compares
   * against it to avoid redundant redraws.
   */
  public int circleColor;
  public int progressColor = -12303292;
  public int progressLineWidth = 8;

  public final Paint paint = new Paint();
  public final RectF arcRect = new RectF();

  public ProgressType progressType = ProgressType.COUNT_BACK;
  /**
   * Progress runs from 0 to 100. setProgress clamps it, and CountdownRunnable stops ticking once
   * it steps outside that range.
   */
  public int progress = 100;

  /**
   * This defaults to 3000, but timeSeconds and progressStep stay 0 until setTimeSeconds runs.
   * Until then, ticks move the ring but never change the text.
   */
  public long timeMillis = 3000;

  public final Rect bounds = new Rect();
  public int timeSeconds;
  public int progressStep;

  public final CountdownRunnable countdownRunnable = new CountdownRunnable(this);

  private void init() {
    paint.setAntiAlias(true);
    inCircleColors = ColorStateList.valueOf(0);
    circleColor = inCircleColors.getColorForState(getDrawableState(),
      0);
  }

  /**
   * Set the outline ring color of the circle.
   *
   * @param color
   */
  public void setOutLineColor(@ColorInt int color) {
    outLineColor = color;
    invalidate();
  }

  /**
   * Set the outline width of the circle
   *
   * @param w weight
   */
  public void setOutLineWidth(@ColorInt int w) {
    outLineWidth = w;
    invalidate();
  }

  /**
   * Set inside the circle background color
   *
   * @param color
   */
  public void setInCircleColor(@ColorInt int color) {
    inCircleColors = ColorStateList.valueOf(color);
    invalidate();
  }

  public void setProgressColor(@ColorInt int color) {
    progressColor = color;
    invalidate();
  }

  /**
   * Set current progress line thickness
   *
   * @param w weight
   */
  public void setProgressLineWidth(int w) {
    progressLineWidth = w;
    invalidate();
  }

  /**
   * Set the current value, 0-100
   *
   * @param progress
   */
  public void setProgress(int progress) {
    if (progress > 100) {
      progress = 100;
    } else if (progress < 0) {
      progress = 0;
    }
    this.progress = progress;
    invalidate();
  }

  public int getProgress() {
    return progress;
  }

  public void setTimeSeconds(int seconds) {
    // For 5 seconds this gives 5000 ms, ticks every 50 ms, and a text update every 20 progress
    // points. Above 100 seconds, progressStep becomes 0 and the text is never updated.
    timeMillis = seconds * 1000;
    timeSeconds = seconds;
    progressStep = (seconds == 0) ? 0 : 100 / seconds;

    invalidate();
  }

  public long getTimeMillis() {
    return timeMillis;
  }

  public void setProgressType(ProgressType type) {
    progressType = type;
    // Ordinal 0 starts at 0 and ordinal 1 starts at 100, which matches CountdownRunnable
    // incrementing for ordinal 0 and decrementing for ordinal 1.
    switch (type.ordinal()) {
      case 0:
        progress = 0;
        break;

      case 1:
        progress = 100;
        break;
      default:
        break;
    }
    invalidate();
  }

  public ProgressType getProgressType() {
    return progressType;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    getDrawingRect(bounds);

    int width = bounds.width();
    int height = bounds.height();

    final int min = height > width ? width : height;

    float circleRadius = min / 2;

    int drawableStateColor = inCircleColors.getColorForState(getDrawableState(),
      0);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(drawableStateColor);
    // The fill radius is reduced by the full outline width. The outline below is stroked at radius
    // minus half its width, so its stroke stays inside the bounds.
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), circleRadius - outLineWidth, paint);

    //draw out line;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(outLineWidth);
    paint.setColor(outLineColor);
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), circleRadius
      - outLineWidth / 2, paint);

    //draw text
    final Paint textPaint = this.getPaint();
    textPaint.setColor(getCurrentTextColor());
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);

    // Offsetting by half of descent plus ascent centres the text glyphs vertically on the view's
    // centre.
    float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;

    canvas.drawText(getText().toString(), bounds.centerX(), textY,
      textPaint);

    //draw progress bar;
    paint.setColor(progressColor);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(this.progressLineWidth);
    paint.setStrokeCap(Paint.Cap.ROUND);

    // The arc is inset by half of the combined line widths and follows the view's full rectangle,
    // so a non-square view draws an oval. It starts at angle 0, and progress 50 sweeps 180
    // degrees.
    int progressOffset = (progressLineWidth + outLineWidth) / 2;
    arcRect.set(bounds.left + progressOffset, bounds.top + progressOffset, bounds.right
        - progressOffset, bounds.bottom - progressOffset);
    canvas.drawArc(arcRect, 0, progress * 360 / 100, false, paint);
  }


  @Override
  public final void drawableStateChanged() {
    super.drawableStateChanged();

    // Redraw only when the inner circle color changes
    int color = inCircleColors.getColorForState(getDrawableState(), 0);
    // This redraws only when the resolved inner colour differs from the cached one.
    if (circleColor != color) {
      circleColor = color;
      invalidate();
    }
  }

  public CountdownView(Context context) {
    super(context);
    init();
  }
}
