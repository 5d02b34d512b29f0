/*
 * An ImageView whose touch handling can be handed to a ClickDelegate. With a delegate set, every
 * touch event goes to handleTouch and its result decides whether the event is consumed. Without
 * one, the standard ImageView handling applies.
 */
package com.vallania.sdk.base.common.view.click;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ClickImageView extends ImageView {
    public ClickImageView(Context context) {
        super(context);
    }

    public ClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set through setClickDelegate; null restores default touch handling.
     */
    public ClickDelegate clickDelegate;

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        ClickDelegate delegate = this.clickDelegate;
        return delegate != null ? delegate.handleTouch(this, event) : super.onTouchEvent(event);
    }

    public void setClickDelegate(ClickDelegate delegate) {
        this.clickDelegate = delegate;
    }
}
