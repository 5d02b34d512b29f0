/*
 * Click listener that never calls its delegate directly; each click is handed, with the clicked
 * view, to ViewClickHelper.blockQuickClick.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class ClickForwardingListener implements View.OnClickListener {
    public final View.OnClickListener delegate;

    public ClickForwardingListener(View.OnClickListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onClick(View view) {
        ViewClickHelper.blockQuickClick(view, this.delegate);
    }
}
