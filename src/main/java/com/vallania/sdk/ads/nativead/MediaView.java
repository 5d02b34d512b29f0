/*
 * A FrameLayout that turns any measure spec that is not EXACTLY into a concrete pixel size before
 * handing off to FrameLayout's own measuring. A width that needs resolving takes the size the
 * parent offers, or 100dp when that size is 0. A height that needs resolving is 200dp, capped by a
 * positive AT_MOST limit. Both values then go to the parent class as EXACTLY specs, so the view
 * never wraps its children.
 */
package com.vallania.sdk.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * 视频内容容器，显示广告主提供的视频。
 */
public class MediaView extends FrameLayout {
    private static final int DEFAULT_WRAP_CONTENT_HEIGHT_DP = 200;
    private static final int MIN_WRAP_CONTENT_WIDTH_DP = 100;

    public MediaView(@NonNull Context context) {
        super(context);
    }

    public MediaView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called for UNSPECIFIED or AT_MOST widths. It takes whatever size the parent offers, so an
     * AT_MOST width fills the available space, and it falls back to 100dp only when that size is
     * 0.
     */
    private int resolveWidth(int widthMeasureSpec) {
        int resolvedMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        if (resolvedMeasureSpecSize > 0) {
            return resolvedMeasureSpecSize;
        }

        return dipsToIntPixels(MIN_WRAP_CONTENT_WIDTH_DP);
    }
    /**
     * Example at density 2, where 200dp is 400px: AT_MOST 300 gives 300, AT_MOST 600 gives 400,
     * and UNSPECIFIED ignores its size and gives 400.
     */
    private int resolveWrapContentHeight(int heightMeasureSpec) {
        int resolvedMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int resolvedMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int height = dipsToIntPixels(DEFAULT_WRAP_CONTENT_HEIGHT_DP);

        if (resolvedMeasureSpecMode == MeasureSpec.AT_MOST && resolvedMeasureSpecSize > 0) {
            return Math.min(height, resolvedMeasureSpecSize);
        }

        return height;
    }

    private int dipsToIntPixels(int dips) {
        Context context = getContext();
        // Without a context, both fallback sizes become 0 pixels.
        if (context == null) {
            return 0;
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel, so 100dp at density 2.625 is
        // 262.5 and becomes 263.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidthMeasureSpec = widthMeasureSpec;
        int originalHeightMeasureSpec = heightMeasureSpec;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        boolean widthNeedsResolution = widthMode != MeasureSpec.EXACTLY;
        boolean heightNeedsResolution = heightMode != MeasureSpec.EXACTLY;

        if (!widthNeedsResolution && !heightNeedsResolution) {
            // No resolution needed.
            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            return;
        }

        // A dimension that is already EXACTLY keeps its spec size, and only the other dimension is
        // resolved.
        int resolvedWidth =
                widthNeedsResolution ? resolveWidth(widthMeasureSpec) : MeasureSpec.getSize(widthMeasureSpec);
        int resolvedHeight =
                heightNeedsResolution
                        ? resolveWrapContentHeight(heightMeasureSpec)
                        : MeasureSpec.getSize(heightMeasureSpec);

        // Forcing both specs to EXACTLY makes FrameLayout take exactly the resolved sizes instead
        // of measuring them from its children.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY));

    }
}
