package com.vallania.sdk.base.common.mraid.v2;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.base.common.mraid.v2.event.RenderProcessGoneEvent;

/**
 * The handler an MraidWebView reports to: page errors become events of the owning ad view.
 */
public final class MraidManagerHandler implements MraidEventHandler {
    public final MraidWebViewManager manager;
    public final MraidAdView adView;

    public MraidManagerHandler(MraidWebViewManager manager) {
        this.manager = manager;
        this.adView = manager.eventSink;
    }

    /**
     * Type 1 resource error, 2 HTTP error, 3 SSL error, 4 load timeout, 5 render process gone.
     */
    public final void reportError(int type, RenderProcessGoneDetail detail, int code, String description,
                                  boolean isMainFrame, String url) {
        manager.eventSink.dispatchCommand(new RenderProcessGoneEvent(type, detail, code, description, isMainFrame, url));
    }
}
