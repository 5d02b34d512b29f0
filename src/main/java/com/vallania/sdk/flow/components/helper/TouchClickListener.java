package com.vallania.sdk.flow.components.helper;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a raw touch sequence into a click. It fires only when the finger is released inside the
 * view after a down was recorded.
 */
public final class TouchClickListener implements View.OnTouchListener {

    /**
     * Only index 0 is used. The array lets the creator and this listener share one flag.
     */
    public final boolean[] pressed;
    public final ClickRelay clickListener;

    public TouchClickListener(boolean[] pressed, ClickRelay clickListener) {
        this.pressed = pressed;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed[0] = true;
                    // set pressed state to show child view selector
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // touch end, revert view pressed state
                    v.setPressed(false);

                    // is move out of view or not
                    boolean viewClicked = event.getX() >= 0 && event.getX() <= v.getWidth() &&
                            event.getY() >= 0 && event.getY() <= v.getHeight();
                    // active clicked only if is not move out of view and ACTION_DOWN is triggered first
                    if (pressed[0] && viewClicked) {
                        clickListener.onClick(v);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed[0] = false;
                    // touch end, revert view pressed state
                    v.setPressed(false);
                    break;
                // Moves and other actions are not consumed, so other handlers still receive them.
                default:
                    return false;
            }
            // return true to consume touch event
            return true;
        } catch (Exception e) {
            // Any failure leaves the event unconsumed.
            return false;
        }
    }
}
