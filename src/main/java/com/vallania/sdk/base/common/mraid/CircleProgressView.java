/*
 * Draws a TextView as a round badge: a filled inner circle, an outer ring, the view's text
 * centred, and a progress arc drawn last. Setters store a value and call invalidate so that onDraw
 * repaints from the fields. Progress is a percentage from 0 to 100, and the inner colour is a
 * ColorStateList resolved against the current drawable state.
 */
package com.vallania.sdk.base.common.mraid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.TextView;

public final class CircleProgressView extends TextView {

	public int outLineColor = Color.TRANSPARENT;				// 外圆环颜色
	public int outLineWidth = 2;						    // 外圆环的宽度，像素
	public ColorStateList inCircleColor = ColorStateList.valueOf(
			Color.TRANSPARENT);	// 内圆的颜色
	/**
	 * Holds the last colour resolved from inCircleColor; drawableStateChanged compares against it
	 * so a state change that leaves the colour the same causes no redraw.
	 */
	public int lastInCircleColor;		    // 内圆的颜色
	public int progressColor = Color.DKGRAY;				// 进度颜色
	public int progressLineWidth = 8;						// 进度条宽度

	public final Paint paint = new Paint();
	public final RectF progressRect = new RectF();

	public int progress = 100;

	public ProgressMode progressType = ProgressMode.COUNT_BACK;// 进度增减变化方向

	public long timeMillis = 3000;							// 进度总时长，不设置默认为3秒
	public int timeSeconds;

	public int progressStep;

	public final Rect drawingRect = new Rect();

	public final CountdownRunnable timer = new CountdownRunnable(this);


	/**
	 * 初始化控件属性
	 * 
	 */
	public CircleProgressView(Context context) {
		super(context);
		paint.setAntiAlias(true); // 设置画笔为抗锯齿
		inCircleColor = ColorStateList.valueOf(Color.TRANSPARENT);
		lastInCircleColor = inCircleColor.getColorForState(getDrawableState(), Color.TRANSPARENT);
	}

	/**
	 * 设置外圆环颜色
	 * 
	 * @param outLineColor
	 */
	public void setOutLineColor(int outLineColor) {
		this.outLineColor = outLineColor;
		invalidate();
	}

	/**
	 * 设置外线宽度
	 * 
	 * @param outLineWidth
	 */
	public void setOutLineWidth(int outLineWidth) {
		this.outLineWidth = outLineWidth;
		invalidate();
	}

	/**
	 * 设置内圆颜色
	 * 
	 * @param inCircleColor
	 */
	public void setInCircleColor(int inCircleColor) {
		this.inCircleColor = ColorStateList.valueOf(inCircleColor);
		invalidate();
	}

	/**
	 * 设置进度颜色
	 * 
	 * @param progressColor
	 *            颜色
	 */
	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		invalidate();
	}

	/**
	 * 设置进度线宽
	 * 
	 * @param progressLineWidth
	 */
	public void setProgressLineWidth(int progressLineWidth) {
		this.progressLineWidth = progressLineWidth;
		invalidate();
	}

	/**
	 * 设置进度
	 * 
	 * @param progress
	 *            进度百分比 [0,100]
	 */
	public void setProgress(int progress) {
		// Out-of-range input is clamped rather than rejected: 150 is stored as 100 and -5 as 0.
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

	/**
	 * 设置进度总计时长（单位秒）
	 * 
	 * @param timeSeconds
	 */
	public void setTimeSeconds(int timeSeconds) {
		this.timeMillis = timeSeconds * 1000;
		this.timeSeconds = timeSeconds;
		// Integer division: 3 seconds gives a step of 33 and 7 gives 14; zero seconds gives 0
		// instead of dividing by zero.
		progressStep = timeSeconds != 0 ? 100 / timeSeconds : 0;
		invalidate();
	}

	public long getTimeMillis() {
		return this.timeMillis;
	}

	/**
	 * 设置进度增减变化方向
	 * 
	 * @param progressType
	 */
	public void setProgressType(ProgressMode progressType) {
		this.progressType = progressType;
		// Resets progress to the start of the chosen direction: ordinal 0 starts at 0 and ordinal
		// 1 at 100, and any other ordinal leaves progress as it is.
		switch (progressType.ordinal()) {
		case 0:
			progress = 0;
			break;
		case 1:
			progress = 100;
			break;
		}
		invalidate();
	}

	public ProgressMode getProgressType() {
		return this.progressType;
	}
	@Override
	public final void onDraw(Canvas canvas) {
		getDrawingRect(drawingRect);
		// The radius is half the shorter side, so a 100 x 60 view gets r = 30 and the circle fits
		// the height.
		int r = drawingRect.height() > drawingRect.width() ? drawingRect.width() : drawingRect.height();
		r /= 2;
	
		// draw inner circle
		int color = inCircleColor.getColorForState(getDrawableState(),
				Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// The fill stops at the ring's inner edge: with r = 30 and the default ring width of 2 it
		// has radius 28.
		canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(),
				r - outLineWidth, paint);

		// draw the out line
		paint.setStyle(Paint.Style.STROKE);// 设置空心 空心
		paint.setStrokeWidth(outLineWidth);// 设置圆环的宽度
		paint.setColor(outLineColor);
		// A stroke is centred on its path, so radius r - width/2 keeps the ring inside the view:
		// 29 for width 2, covering 28 to 30.
		canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(), r
				- (outLineWidth / 2), paint); // 画出外圆环
		
		Paint paintText = getPaint();
		
		// draw text
		paintText.setColor(getCurrentTextColor());
		paintText.setAntiAlias(true);// 设置画笔的锯齿效果
		paintText.setTextAlign(Paint.Align.CENTER);
		// ascent is negative, so subtracting half of descent + ascent centres the glyphs: with
		// ascent -20 and descent 5, the baseline sits 7.5 px below the centre.
		float y = drawingRect.centerY() - (paintText.descent() + paintText.ascent()) / 2;
		canvas.drawText(getText().toString(), drawingRect.centerX(), y, paintText);
		
		paint.setColor(progressColor); // 设置进度的颜色		
		// draw progress
		paint.setStyle(Paint.Style.STROKE);		
		paint.setStrokeWidth(progressLineWidth); // 设置进度圈的宽度
		paint.setStrokeCap(Paint.Cap.ROUND);

		// Insets the arc so its stroke sits inside the ring: the defaults give (2 + 8) / 2 = 5, so
		// with r = 30 the arc path has radius 25.
		int progOffset = (outLineWidth + progressLineWidth) / 2;
		progressRect.set(drawingRect.centerX() - r + progOffset,
				drawingRect.centerY() - r + progOffset, drawingRect.centerX() + r - progOffset,
				drawingRect.centerY() + r - progOffset);
		// The sweep starts at 0 degrees (the right-hand side) and runs clockwise; integer maths
		// turns progress 37 into 37 * 360 / 100 = 133 degrees.
		canvas.drawArc(progressRect, 0, progress * 360 / 100, false, paint); // 根据进度画圆弧
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();
		int newInCircleColor = inCircleColor.getColorForState(getDrawableState(), Color.TRANSPARENT);
		if(lastInCircleColor != newInCircleColor) {
			lastInCircleColor = newInCircleColor;
			invalidate();
		}
	}
}
