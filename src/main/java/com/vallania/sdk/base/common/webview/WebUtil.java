/*
 * Loads a URL into a WebView only when its scheme is plain http or https, returning whether
 * loadUrl was called. A null view, a blocked scheme or an exception gives false.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public abstract class WebUtil {

    public static boolean loadUrlSafely(final WebView webView, final String url) {
        if (webView == null) {
            return false;
        }

        try {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">> [WebUtil] Blocked invalid URL protocol: ".concat(url));
                return false;
            }

            webView.loadUrl(url);
            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [WebUtil] loadWebviewUrl Exception: ", e));
            return false;
        }
    }
}
