/*
 * Turns touch events into clicks. A press records its screen position, and a release inside the
 * view's bounds reports that position to the ClickListener. The pressed flag and coordinates live
 * in one-element arrays supplied by AdViewHelper, so this state persists across events.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.MotionEvent;
import android.view.View;

public final class TouchClickDetector implements View.OnTouchListener {
    public final boolean[] pressedFlags;
    public final float[] downX;
    public final float[] downY;
    public final ClickListener callback;

    public TouchClickDetector(boolean[] pressedFlags, float[] downX, float[] downY, ClickListener callback) {
        this.pressedFlags = pressedFlags;
        this.downX = downX;
        this.downY = downY;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                // Returning true claims the gesture, so the later UP or CANCEL reaches this
                // listener.
                case MotionEvent.ACTION_DOWN:
                    pressedFlags[0] = true;
                    downX[0] = event.getRawX();
                    downY[0] = event.getRawY();
                    v.setPressed(true);
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    // The bounds test uses view-local coordinates: a release at x=-5 on a 100-wide
                    // view reports nothing. The callback still gets the raw screen coordinates
                    // from the press.
                    boolean isInside = event.getX() >= 0 && event.getX() <= v.getWidth()
                            && event.getY() >= 0 && event.getY() <= v.getHeight();
                    if (pressedFlags[0] && isInside && callback != null) {
                        callback.onClick(v, downX[0], downY[0]);
                    }
                    pressedFlags[0] = false;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    pressedFlags[0] = false;
                    downX[0] = -1;
                    downY[0] = -1;
                    v.setPressed(false);
                    return true;
            }
        } catch (Exception e) {
        }
        // Any other action, and any exception, returns false.
        return false;
    }
}
