/*
 * Helpers for ad web views: one adds the screen size in density-independent units to an ad URL,
 * and the other decodes a Base64 HTML template from an ad response into a WebView.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.vallania.sdk.base.common.webview.LoadResult;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.base.network.AdResponse;

public class SdkUtil {
    /**
     * Append screen size parameter to ad url
     */
    private static final String PARAMS_WIDTH = "&w=";
    private static final String PARAMS_HEIGHT = "&h=";

    public static String handleAdUrl(Context context, String adURL, int orientation) {
        if (TextUtils.isEmpty(adURL)) {
            return adURL;
        }

        // A URL that already carries either size parameter is returned unchanged, so repeated
        // calls never append the size twice.
        if (adURL.contains(PARAMS_WIDTH) || adURL.contains(PARAMS_HEIGHT)) {
            return adURL;
        }

        final float density = context.getResources().getDisplayMetrics().density;
        float scale = density > 0f ? density : 1f;
        final int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        final int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // Pixels are divided by density to get dp: for example, 1080x2340 at density 2.75 gives
        // w=392 and h=850 after truncation.
        int w = (int) (widthPixels / scale);
        int h = (int) (heightPixels / scale);

        final boolean isLandscape = w > h;
        final boolean isPortrait = w < h;
        boolean needExchangeWH = false;
        // Orientation 1 swaps a wider-than-tall size and orientation 2 swaps a taller-than-wide
        // one, so 392x850 with orientation 2 becomes w=850, h=392. Square sizes never swap.
        if (orientation == 1 && isLandscape) {
            needExchangeWH = true;
        } else if (orientation == 2 && isPortrait) {
            needExchangeWH = true;
        }
        if (needExchangeWH) {
            final int tmp = w;
            w = h;
            h = tmp;
        }
        // A dummy first parameter is added when there is no query string, so the &w= and &h= pairs
        // follow a '?'.
        if (!adURL.contains("?")) {
            adURL += "?random=1";
        }
        adURL += (PARAMS_WIDTH + w + PARAMS_HEIGHT + h);

        return adURL;
    }

    /**
     * Load the ad's Base64 template into the web view
     */
    public static LoadResult loadWebView(WebView wv, final String template, AdResponse adResponse) {
        // Returns NULL_DATA for a null response, INVALID_DATA when isBase64 rejects the template,
        // EXCEPTION on any throwable and SUCCESS once loaded.
        if (adResponse != null) {
            try {
                String html = adResponse.getTemplateUrl();
                boolean result = WebResourceCache.isBase64(html);
                if(result){
                    byte[] data = Base64.decode(html, Base64.DEFAULT);
                    // new String(byte[]) decodes with the platform default charset.
                    String htmlData = new String(data);
                    wv.loadDataWithBaseURL("about:blank", htmlData, "text/html", "utf-8", null);
                }else{
                    return LoadResult.INVALID_DATA;
                }
            } catch (Throwable e) {
                return LoadResult.EXCEPTION;
            }
            return LoadResult.SUCCESS;
        }
        return LoadResult.NULL_DATA;
    }
}
