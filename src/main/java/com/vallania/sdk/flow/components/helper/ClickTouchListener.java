/*
 * Turns raw touches on a view into throttled clicks. A press followed by a release inside the
 * view's bounds calls the wrapped listener through QuickClickHelper. The one-element pressedState
 * array keeps the press state between touch events.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.MotionEvent;
import android.view.View;

public final class ClickTouchListener implements View.OnTouchListener {
    public final boolean[] pressedState;
    public final QuickClickDelegate clickDelegate;

    public ClickTouchListener(boolean[] pressedState, QuickClickDelegate clickDelegate) {
        this.pressedState = pressedState;
        this.clickDelegate = clickDelegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                // Returning true consumes the down event, which Android needs in order to deliver
                // the later up or cancel events to this listener.
                case MotionEvent.ACTION_DOWN:
                    pressedState[0] = true;
                    v.setPressed(true);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    // A release counts as a click only after a press and inside the view bounds
                    boolean isWithinBounds = event.getX() >= 0 && event.getX() <= v.getWidth() &&
                            event.getY() >= 0 && event.getY() <= v.getHeight();
                    // For example, with a view 200 pixels wide, a release at x 210 is outside the
                    // bounds, so no click is sent.
                    if (pressedState[0] && isWithinBounds) {
                        QuickClickHelper.blockQuickClick(v, (View.OnClickListener) clickDelegate.listener);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    pressedState[0] = false;
                    v.setPressed(false);
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
        // Other actions, such as moves, are not consumed.
        return false;
    }
}
