/*
 * Web view client for the in-ad browser dialog. After each page load it enables the back and
 * forward buttons to match the history. When the renderer process dies, it detaches and destroys
 * the web view and dismisses the dialog if it is showing.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MraidWebViewClient extends WebViewClient {
    public final MraidAdDialog dialog;

    public MraidWebViewClient(MraidAdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        this.dialog.backButton.setEnabled(view.canGoBack());
        this.dialog.forwardButton.setEnabled(view.canGoForward());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view !=
                null && ((View) view).getParent() != null &&
                ((View) view).getParent() instanceof ViewGroup) {
            ((ViewGroup) ((View) view).getParent()).removeView(view);
            view.destroy();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Returning true tells WebView that the crash was handled, so the app process is not
        // killed.
        return true;
    }
}
