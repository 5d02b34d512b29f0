/*
 * Declares the callbacks a banner host receives for URL loading, before-load, show, close, click,
 * messages, state changes, results, errors, error codes and a lost WebView render process; nothing
 * shown fixes their call order.
 */
package com.vallania.sdk.base.common.banner;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.flow.model.ComponentError;

public interface BannerListener {

    void onLoadUrl(String url);

    void onError(ComponentError error, boolean fatal);

    void onStateChanged(boolean success, String method, String state, int code);

    void onResultReceived(boolean success, String method, String result, int code);

    void onBeforeLoad();

    void onShow();

    void onClose();

    void onClick();

    void onMessage(String action);

    void onErrorCode(int code, String id, String msg);

    void onUrlLoaded(String url);

    void onRenderProcessGone(RenderProcessGoneDetail detail, boolean fatal);
}
