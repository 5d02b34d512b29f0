/*
 * An ImageView that hands touch events to an optional ClickDelegate, which decides whether they
 * become clicks; without a delegate it behaves as a normal ImageView.
 */
package com.vallania.sdk.base.common.view.click;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class ClickImageView extends ImageView {

    /**
     * Set through setClickDelegate; null means the default ImageView touch handling.
     */
    public ClickDelegate clickDelegate;

    public ClickImageView(Context context) {
        super(context);
    }

    public ClickImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only calls super; being final, it stops subclasses from changing drawing.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * With a delegate, super.onTouchEvent is skipped, so clicks fire only through the delegate's
     * performClick.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return clickDelegate != null ?
                clickDelegate.handleTouch(this, event) : super.onTouchEvent(event);
    }

    public void setClickDelegate(ClickDelegate clickDelegate) {
        this.clickDelegate = clickDelegate;
    }
}
