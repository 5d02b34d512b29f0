/*
 * Helpers for preparing ad content: isInvalidUrl screens http URLs against configured host
 * keywords using hostMatches, loadWebView loads Base64-encoded ad markup or a wrapped URL into a
 * WebView, and handleAdUrl appends width and height query parameters sized for banner or
 * full-screen ads. The methods share no state; isInvalidUrl reads the keyword list from global
 * settings on each call.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.webview.LoadStatus;
import com.vallania.sdk.base.common.webview.WebViewContentChecker;
import com.vallania.sdk.base.network.AdResponse;

public class SdkUtil {

    /**
     * is invalid url or not
     *
     * @param url url
     * @param shouldFilterAppStoreUrl is should filter app store url
     * @return invalid true or not false
     */
    public static boolean isInvalidUrl(String url, boolean shouldFilterAppStoreUrl) {
        // Only URLs starting with http are screened; any other scheme, or an http URL when
        // shouldFilterAppStoreUrl is true, is reported as valid. url must be non-null.
        if (url.startsWith("http")) {
            if (!shouldFilterAppStoreUrl) {
                // 命中任一关键字（或配置为 all）时视为有效
                String[] keywords = SettingsHolder.settingsManager.settings.allowedUrlKeywords;
                String urlHost = Uri.parse(url).getHost();
                // An "all" entry accepts every URL; other entries match the URL's host or a domain
                // above it. An empty keyword list marks every http URL invalid.
                for (String keyword : keywords) {
                    if ("all".equals(keyword) || hostMatches(urlHost, keyword)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Matches the same host or a subdomain of it, ignoring case. For urlHost ads.example.com and
     * host example.com, start is 15 - 11 - 1 = 3, the char there is '.', and the rest matches;
     * badexample.com gives start 2 on 'd' and fails. start > 0 needs at least one character before
     * the dot, so .example.com does not match.
     */
    private static boolean hostMatches(String urlHost, String host) {
        if (urlHost == null || TextUtils.isEmpty(host)) {
            return false;
        }
        if (urlHost.equalsIgnoreCase(host)) {
            return true;
        }
        int start = urlHost.length() - host.length() - 1;
        return start > 0 && urlHost.charAt(start) == '.'
                && urlHost.regionMatches(true, start + 1, host, 0, host.length());
    }

    /**
     * Returns a two-element array: a LoadStatus, and the decoded URL when the content was a URL,
     * else null. Any throwable during checking, decoding or loading, such as malformed Base64,
     * yields ERROR.
     */
    public static Object[] loadWebView(WebView webView, String base_url,String htmlSource) {
        if (htmlSource == null) {
            return new Object[]{LoadStatus.INVALID_PARAMS, null};
        }

        String loadUrl = null;
        try {
            // 校验内容是否有效
            if (!WebViewContentChecker.isValid(htmlSource)) {
                return new Object[]{LoadStatus.INVALID_CONTENT, null};
            }

            // htmlSource is Base64; the decoded text is treated either as a URL or as markup.
            String decode = new String(Base64.decode(htmlSource, Base64.DEFAULT));
            if (URLUtil.isHttpsUrl(decode) || URLUtil.isHttpUrl(decode)) {
                loadUrl = decode;
                // A URL is never loaded directly: it is HTML-escaped and set as the src of a
                // full-size iframe in a fixed page loaded with base_url as its base.
                webView.loadDataWithBaseURL(base_url,"<html>\n<head>\n    <meta charset=\"utf-8\">\n    <title>Demo Media</title>\n</head>\n\n<body\n    style='user-select:none;user-drag:none;-webkit-touch-callout:none;touch-callout:none;-o-touch-callout:none;-moz-touch-callout:none;'>\n    <style>\n        *,\n        *::before,\n        *::after {\n            margin: 0;\n            padding: 0;\n            box-sizing: border-box;\n        }\n\n        .right-bottom-icon {\n            position: fixed;\n            bottom: 0px;\n            right: 0px;\n            width: 10px;\n            height: 10px;\n            z-index: 9999;\n        }\n    </style>\n    <iframe id=\"ad-container\" allow=\"autoplay\" src=\"{iframe_url}\" scrolling=\"no\" frameborder=\"0\" style=\"width:100%;height:100%\"></iframe>\n</body>\n\n</html>".replace("{iframe_url}", TextUtils.htmlEncode(decode)), "text/html", "utf-8", null);
            } else {
                // Markup is re-encoded to Base64 so loadData takes it verbatim; with a plain
                // encoding, characters such as # and % would be read as URL syntax.
                webView.loadData(Base64.encodeToString(decode.getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
            }
        } catch (Throwable e) {
            return new Object[]{LoadStatus.ERROR, null};
        }
        return new Object[]{LoadStatus.SUCCESS, loadUrl};
    }

    /**
     * Query fragments appended by handleAdUrl; each already includes the leading &.
     */
    private static final String PARAMS_BANNER_WIDTH = "&rw=";
    private static final String PARAMS_BANNER_HEIGHT = "&rh=";
    private static final String PARAMS_INTERSTITIAL_WIDTH = "&w=";
    private static final String PARAMS_INTERSTITIAL_HEIGHT = "&h=";
    /**
     * Returns baseUrl unchanged for null options or an empty url. Parameters are only added when
     * neither the width key nor the height key already appears in the url.
     */
    public static String handleAdUrl(Context context, String baseUrl, final int screenOrientation, AdResponse options) {
        if (options == null)
            return baseUrl;

        if (TextUtils.isEmpty(baseUrl))
            return baseUrl;

        String adUrl = baseUrl;
        if (options.isBannerAdType()) {
            if (!baseUrl.contains(PARAMS_BANNER_WIDTH) && !baseUrl.contains(PARAMS_BANNER_HEIGHT)) {
                int width = options.getRenderWidth();
                int height = options.getRenderHeight();
                // Banner size comes from the response's render size, with 320 by 50 as the
                // fallback for any non-positive value, giving e.g. &rw=320&rh=50.
                if (width <= 0)
                    width = 320;
                if (height <= 0) {
                    height = 50;
                }
                adUrl = baseUrl + PARAMS_BANNER_WIDTH + width + PARAMS_BANNER_HEIGHT +  height;
            }
        } else {
            if (!baseUrl.contains(PARAMS_INTERSTITIAL_WIDTH) && !baseUrl.contains(PARAMS_INTERSTITIAL_HEIGHT)) {
                // Other types use the screen size converted from pixels to dp; a non-positive
                // density falls back to 1, which leaves the sizes in pixels.
                float density = context.getResources().getDisplayMetrics().density;
                if (density <= 0)
                    density = 1f;
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                int currentScreenWidth = (int) (screenWidth / density);
                int currentScreenHeight = (int) (screenHeight / density);
                boolean isLandscape = false;
                boolean isVerticalScreen = false;
                // 方向与当前宽高不一致时交换宽高
                if (screenOrientation == 1
                        && currentScreenWidth > currentScreenHeight) {
                    isLandscape = true;
                }
                if (screenOrientation == 2
                        && currentScreenWidth < currentScreenHeight) {
                    isVerticalScreen = true;
                }
                int targetWidth;
                int targetHeight;
                // Orientation 1 therefore yields width <= height and orientation 2 yields width >=
                // height. E.g. 1080x2340 px at density 2.75 gives 392x850 dp; with orientation 2
                // they swap to &w=850&h=392.
                if (isLandscape || isVerticalScreen) {
                    targetWidth = currentScreenHeight;
                    targetHeight = currentScreenWidth;
                } else {
                    targetWidth = currentScreenWidth;
                    targetHeight = currentScreenHeight;
                }
                adUrl = baseUrl + PARAMS_INTERSTITIAL_WIDTH + targetWidth + PARAMS_INTERSTITIAL_HEIGHT + targetHeight;
            }
        }
        return adUrl;
    }
}
