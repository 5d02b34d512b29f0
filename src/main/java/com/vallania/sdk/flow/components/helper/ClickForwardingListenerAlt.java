/*
 * Holds a delegate click listener and routes each click through ViewClickHelper.blockQuickClick;
 * PressTouchListener reads this delegate to fire the same path from touches.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class ClickForwardingListenerAlt implements View.OnClickListener {
    public final View.OnClickListener delegate;

    public ClickForwardingListenerAlt(View.OnClickListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onClick(View view) {
        ViewClickHelper.blockQuickClick(view, this.delegate);
    }
}
