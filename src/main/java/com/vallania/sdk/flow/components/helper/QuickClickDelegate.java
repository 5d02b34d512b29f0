/*
 * Wraps a click listener so each click passes through QuickClickHelper's shared throttle.
 * ClickTouchListener also reads its listener field and calls the throttle directly.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class QuickClickDelegate implements View.OnClickListener {
    public final Object listener;


    public QuickClickDelegate(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        QuickClickHelper.blockQuickClick(v, (View.OnClickListener) listener);
    }
}
