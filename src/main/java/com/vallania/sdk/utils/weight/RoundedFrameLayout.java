package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that clips its children to rounded top and bottom corners (radii in dp), used as
 * the video frame of templates 1207 and 1208.
 */
public class RoundedFrameLayout extends FrameLayout {
    public final float[] radii = new float[8];
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundedFrameLayout(Context context) {
        super(context);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rounds the two top corners by topRadius and the two bottom corners by bottomRadius, in dp.
     */
    public void setCornerRadii(float topRadius, float bottomRadius) {
        float density = getResources().getDisplayMetrics().density;
        float top = topRadius * density;
        float bottom = bottomRadius * density;
        radii[0] = radii[1] = radii[2] = radii[3] = top;
        radii[4] = radii[5] = radii[6] = radii[7] = bottom;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
