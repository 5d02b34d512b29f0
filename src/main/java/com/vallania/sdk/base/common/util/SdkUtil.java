/*
 * Helpers for showing ads in a WebView. handleAdUrl appends size parameters to an ad URL, and
 * loadWebView decodes Base64 markup and loads it, wrapping a bare http or https URL in an iframe
 * page. isInvalidUrl checks an http link against the jump whitelist from settings, using
 * hostMatches for domain matching.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.webview.LoadResult;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.base.network.AdResponse;

@Keep
public class SdkUtil {
    private static final String PARAMS_INTERSTITIAL_WIDTH = "&w=";
    private static final String PARAMS_INTERSTITIAL_HEIGHT = "&h=";
    private static final String PARAMS_BANNER_WIDTH = "&rw=";
    private static final String PARAMS_BANNER_HEIGHT = "&rh=";
    public static String handleAdUrl(Context context, String url, int oritentation, AdResponse adResponse) {
        // A null ad or an empty URL is returned unchanged, as is any URL that already carries one
        // of the size parameters for its kind of ad.
        if (adResponse == null || TextUtils.isEmpty(url)) {
            return url;
        }
        if (adResponse.isBannerAdType()) {
            if (!url.contains(PARAMS_BANNER_WIDTH) && !url.contains(PARAMS_BANNER_HEIGHT)) {
                int adWidth = adResponse.getRenderWidth();
                int adHeight = adResponse.getRenderHeight();
                // Non-positive render sizes fall back to 320 by 50, so a width of 0 and a height
                // of 90 turn "x?a=1" into "x?a=1&rw=320&rh=90".
                if (adWidth <= 0) {
                    adWidth = 320;
                }
                if (adHeight <= 0) {
                    adHeight = 50;
                }
                return url + PARAMS_BANNER_WIDTH + adWidth + PARAMS_BANNER_HEIGHT + adHeight;
            }
        } else {
            if (!url.contains(PARAMS_INTERSTITIAL_WIDTH) && !url.contains(PARAMS_INTERSTITIAL_HEIGHT)) {
                // Non-banner ads get the screen size in density-independent pixels, and a
                // non-positive density is treated as 1.
                float density = context.getResources().getDisplayMetrics().density;
                density = density > 0f ? density : 1f;
                int mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
                mScreenWidth = (int) (mScreenWidth / density);
                mScreenHeight = (int) (mScreenHeight / density);
                boolean changeLandscape = oritentation == Configuration.ORIENTATION_LANDSCAPE && mScreenWidth < mScreenHeight;
                boolean changePortrait = oritentation == Configuration.ORIENTATION_PORTRAIT && mScreenWidth > mScreenHeight;
                // Width and height are swapped to match the requested orientation. A 1080 by 2400
                // pixel screen at density 3 is 360 by 800, and for landscape it becomes
                // &w=800&h=360.
                if (changeLandscape || changePortrait) {
                    int temp = mScreenWidth;
                    mScreenWidth = mScreenHeight;
                    mScreenHeight = temp;
                }
                return url + PARAMS_INTERSTITIAL_WIDTH + mScreenWidth + PARAMS_INTERSTITIAL_HEIGHT + mScreenHeight;
            }
        }
        return url;
    }
    /**
     * Returns a two-element array holding the LoadResult and the iframe URL, and the URL is
     * non-null only when the markup decoded to an http or https URL.
     */
    public static Object[] loadWebView(WebView webView, String cacheKey, String markup) {
        if (markup == null) {
            return new Object[]{LoadResult.NULL_DATA, null};
        }

        try {
            // Null, non-Base64 and throwing inputs each get their own LoadResult instead of an
            // exception.
            if (!WebResourceCache.isBase64(markup)) {
                return new Object[]{LoadResult.INVALID_DATA, null};
            }

            String html = new String(Base64.decode(markup, Base64.DEFAULT));
            String iframeUrl = null;
            if (URLUtil.isHttpsUrl(html) || URLUtil.isHttpUrl(html)){
                // A plain URL is wrapped in an iframe page
                iframeUrl = html;
                html = "<html>\n" +
                        "<head>\n" +
                        "    <meta charset=\"utf-8\">\n" +
                        "    <title>Example Media</title>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body\n" +
                        "    style='user-select:none;user-drag:none;-webkit-touch-callout:none;touch-callout:none;-o-touch-callout:none;-moz-touch-callout:none;'>\n" +
                        "    <style>\n" +
                        "        *,\n" +
                        "        *::before,\n" +
                        "        *::after {\n" +
                        "            margin: 0;\n" +
                        "            padding: 0;\n" +
                        "            box-sizing: border-box;\n" +
                        "        }\n" +
                        "\n" +
                        "        .right-bottom-icon {\n" +
                        "            position: fixed;\n" +
                        "            bottom: 0px;\n" +
                        "            right: 0px;\n" +
                        "            width: 10px;\n" +
                        "            height: 10px;\n" +
                        "            z-index: 9999;\n" +
                        "        }\n" +
                        "    </style>\n" +
                        "    <iframe id=\"ad-container\" allow=\"autoplay\" src=\"{iframe_url}\" scrolling=\"no\" frameborder=\"0\" style=\"width:100%;height:100%\"></iframe>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>";
                html = html.replace("{iframe_url}", iframeUrl);

            }
            // cacheKey becomes the page's base URL, against which relative links in the markup
            // resolve.
            webView.loadDataWithBaseURL(cacheKey, html, "text/html", "utf-8", null);
            return new Object[]{LoadResult.SUCCESS, iframeUrl};
        } catch (Throwable th) {
            return new Object[]{LoadResult.EXCEPTION, null};
        }

    }

    /**
     * Returns true when the link must not be opened. Only URLs starting with "http" while
     * isImplicit_sw is false are checked, and everything else is allowed.
     */
    public static boolean isInvalidUrl(String url, boolean isImplicit_sw) {
        // 此开关为0的时候，http必须在白名单里面，否则不允许跳转
        String click = url;
        if (click.startsWith("http") && !isImplicit_sw) {
            String[] western = SettingsHolder.appLifecycleManager.response.jumpWhitelist;
            boolean flag = false;
            String urlHost = Uri.parse(url).getHost();
            // An empty whitelist therefore rejects every checked URL.
            for (String item : western) {
                // "all" admits any URL; other entries match the URL's host or a domain above it.
                if ("all".equals(item) || hostMatches(urlHost, item)) {
                    flag = true;
                    break;
                }
            }
            return !flag;
        } else {
            return false;
        }
    }

    private static boolean hostMatches(String urlHost, String host) {
        if (urlHost == null || TextUtils.isEmpty(host)) {
            return false;
        }
        if (urlHost.equalsIgnoreCase(host)) {
            return true;
        }
        // This is a suffix match on a dot boundary. For host "ads.example.com" and entry
        // "example.com", start is 15 - 11 - 1 = 3, the character there is '.', and the rest
        // matches. For "badexample.com", start is 2, where 'd' fails. Because start must exceed 0,
        // the URL host needs a label before the dot.
        int start = urlHost.length() - host.length() - 1;
        return start > 0 && urlHost.charAt(start) == '.'
                && urlHost.regionMatches(true, start + 1, host, 0, host.length());
    }
}
