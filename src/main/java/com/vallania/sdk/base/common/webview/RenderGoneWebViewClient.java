package com.vallania.sdk.base.common.webview;

import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view client that survives the loss of the render process: the crashed web view is removed
 * from its parent and destroyed, and the app keeps running.
 */
public class RenderGoneWebViewClient extends WebViewClient {

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
        }
        return true;
    }
}
