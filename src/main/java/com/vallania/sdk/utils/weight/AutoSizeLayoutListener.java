/*
 * Refits the helper's text only when a layout pass changes the view's size, so a move that keeps
 * the size leaves the text alone.
 */
package com.vallania.sdk.utils.weight;

import android.view.View;

/**
 * Refits the helper's text whenever its TextView's width or height changes.
 */
public final class AutoSizeLayoutListener implements View.OnLayoutChangeListener {
    public final AutoSizeTextHelper helper;

    public AutoSizeLayoutListener(AutoSizeTextHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Left 0→50 with right 100→150 keeps width 100, so no refit.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            helper.autoSize();
        }
    }
}
