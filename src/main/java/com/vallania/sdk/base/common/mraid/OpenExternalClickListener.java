/*
 * Opens the dialog's current URL externally through OpenExternalRunnable on the ad view's UI
 * thread, then dismisses the dialog. The URL is read before the dismiss.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class OpenExternalClickListener implements View.OnClickListener {
    public final MraidAdDialog dialog;

    public OpenExternalClickListener(MraidAdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String url = this.dialog.webView.getUrl();
        MraidAdView adView = this.dialog.controller.adView;
        adView.runOnUiThread(new OpenExternalRunnable(adView, true, url));
        this.dialog.dismiss();
    }
}
