/*
 * Draws an ImageView with rounded corners, clipped either through its outline or through a cached
 * path in onDraw. setCornerRadius turns density-independent units into pixels, gives all four
 * corners that radius and, for a positive radius, installs a RoundedOutlineProvider with
 * clip-to-outline on. onDraw uses the path clip only while roundingEnabled is false and some
 * radius is positive, and rebuilds the path after a size change marks it dirty.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.util.Arrays;

public class RoundedImageView extends ImageView {
    public boolean roundingEnabled = true;
    /**
     * Eight values, an x and y radius for each of the four corners, in the order Path.addRoundRect
     * expects.
     */
    public final float[] cornerRadii = new float[8];
    public float cornerRadius;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    /**
     * Set on every size change so onDraw rebuilds clipPath for the new bounds.
     */
    public boolean pathDirty = true;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setCornerRadius(int cornerRadius) {
        // E.g. 8 units at a density of 2.75 gives 22 px.
        final float px = cornerRadius * getResources().getDisplayMetrics().density;
        if (this.cornerRadius == px && roundingEnabled) {
            return;
        }

        this.cornerRadius = px;
        roundingEnabled = true;
        java.util.Arrays.fill(cornerRadii, px);

        // A radius of 0 falls back to the background outline with clipping off, so the image is
        // drawn square.
        if (roundingEnabled && this.cornerRadius > 0) {
            setOutlineProvider(new RoundedOutlineProvider(this.cornerRadius));
            setClipToOutline(true);
        } else {
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            setClipToOutline(false);
        }

        invalidate();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pathDirty = true;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Path clipping is only used when outline-based rounding is off.
        if (!roundingEnabled) {
            boolean hasRadius = false;
            for (float radius : cornerRadii) {
                if (radius > 0) {
                    hasRadius = true;
                    break;
                }
            }

            if (hasRadius) {
                // The path is rebuilt only after a size change, not on every frame.
                if (pathDirty) {
                    bounds.set(0, 0, getWidth(), getHeight());
                    clipPath.reset();
                    clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
                    pathDirty = false;
                }

                // Saving and restoring the canvas confines the clip to the image drawing.
                int save = canvas.save();
                canvas.clipPath(clipPath);
                super.onDraw(canvas);
                canvas.restoreToCount(save);
                return;
            }
        }

        super.onDraw(canvas);
    }

}
