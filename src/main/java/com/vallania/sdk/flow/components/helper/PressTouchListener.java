/*
 * Turns raw touch events into a click: DOWN marks the press and highlights the view, UP clears the
 * highlight and, if the press is still marked and the finger lifts inside the view, sends the
 * wrapped delegate through ViewClickHelper.blockQuickClick.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.MotionEvent;
import android.view.View;

public final class PressTouchListener implements View.OnTouchListener {
    public final ClickForwardingListenerAlt clickWrapper;
    /**
     * One-element array so the pressed flag is shared by reference with the creator; only DOWN
     * sets it and only CANCEL clears it, UP leaves it as is.
     */
    public final boolean[] pressedState;

    public PressTouchListener(boolean[] pressedState, ClickForwardingListenerAlt clickWrapper) {
        this.pressedState = pressedState;
        this.clickWrapper = clickWrapper;
    }

    public boolean onTouch(View view, MotionEvent event) {
        try {
            // 安全处理触摸事件
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN -> {
                    this.pressedState[0] = true;
                    view.setPressed(true);
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    view.setPressed(false);
                    // Coordinates are view-local and the bounds inclusive, so on a 100x40 view an
                    // UP at (100, 40) fires but one at (101, 20) does not, and a drag ending
                    // outside fires nothing.
                    boolean insideView = event.getX() >= 0 &&
                            event.getX() <= view.getWidth() &&
                            event.getY() >= 0 &&
                            event.getY() <= view.getHeight();
                    if (this.pressedState[0] && insideView) {
                        ViewClickHelper.blockQuickClick(view, clickWrapper.delegate);
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL -> {
                    this.pressedState[0] = false;
                    view.setPressed(false);
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Any other action value, such as MOVE, is not consumed.
        return false;
    }
}
