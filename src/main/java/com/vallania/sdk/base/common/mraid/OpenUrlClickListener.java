/*
 * Handles a click in the browser dialog by queuing a UrlOverrideTask with the web view's current
 * URL on the owner's UI thread, then dismissing the dialog.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class OpenUrlClickListener implements View.OnClickListener {
    public final BrowserDialog dialog;

    public OpenUrlClickListener(BrowserDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View v) {
        this.dialog.listener.owner.runOnUiThread(new UrlOverrideTask(dialog.listener.owner, true, dialog.webView.getUrl()));
        dialog.dismiss();
    }
}
