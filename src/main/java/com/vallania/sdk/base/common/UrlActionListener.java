/*
 * UrlHandler reports each opened URL through onUrlHandled and each unopened one through
 * onUrlFallback.
 */
package com.vallania.sdk.base.common;

/**
 * 接口用于从 UrlHandler 接收结果回调
 *
 */
public interface UrlActionListener {

    void onUrlHandled(final String url, final UrlAction action);

    void onUrlFallback(final String url, final UrlAction action);
}
