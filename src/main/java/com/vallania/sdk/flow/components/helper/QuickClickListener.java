/*
 * Click listener that routes each click on a view through QuickClickHelper's shared throttle
 * before calling the wrapped listener. It is used when viewClickType is 1.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class QuickClickListener implements View.OnClickListener {
    public final Object listener;

    public QuickClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        QuickClickHelper.blockQuickClick(v, (View.OnClickListener) listener);
    }
}
