/*
 * Forwards a view click as onAdClicked to the listener of the controller behind the web view's
 * MRAID host; a missing host or listener turns the click into a no-op.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class AdClickListener implements View.OnClickListener {
    public final MraidWebView mraidView;

    public AdClickListener(MraidWebView mraidView) {
        this.mraidView = mraidView;
    }

    @Override
    public void onClick(View v) {
        MraidHost host = mraidView.host;
        if (host == null) {
            return;
        }
        // Only a MraidBridge2 host passes this cast.
        AdWebViewListener webViewListener = ((MraidBridge2) host).controller.adListener;
        if (webViewListener == null) {
            return;
        }
        webViewListener.onAdClicked();
    }
}
