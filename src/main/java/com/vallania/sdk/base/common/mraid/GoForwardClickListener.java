/*
 * Click handler that steps the dialog's web view forward one entry in its history.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class GoForwardClickListener implements View.OnClickListener {
    public final MraidAdDialog dialog;

    public GoForwardClickListener(MraidAdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.webView.goForward();
    }
}
