package com.vallania.sdk.utils.weight;

import android.view.View;

/**
 * Refits the text of an AutoSizeText whenever its TextView's width or height changes.
 */
public final class TextLayoutListener implements View.OnLayoutChangeListener {
    public final AutoSizeText sizer;

    public TextLayoutListener(AutoSizeText sizer) {
        this.sizer = sizer;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            sizer.resizeText();
        }
    }
}
