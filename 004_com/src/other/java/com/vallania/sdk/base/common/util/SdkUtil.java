/*
 * Adds screen-size parameters to ad URLs, loads ad markup into a WebView, and checks URLs against
 * an allow-list of hosts. handleAdUrl gives banners a fixed 320x50 size and other ads the screen
 * size in density-independent units, swapped when needed to match the requested orientation.
 * loadWebView validates and Base64-decodes the markup, then returns a two-element array of a
 * WebViewLoadResult and the loaded URL. isInvalidUrl reads the webViewHosts list from the app
 * settings and matches each entry through hostMatches.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.webview.WebViewLoadResult;
import com.vallania.sdk.base.common.webview.WebViewValidator;
import com.vallania.sdk.base.network.AdResponse;

public class SdkUtil {

    private static final String PARAMS_INTERSTITIAL_HEIGHT = "&h=";
    private static final String PARAMS_INTERSTITIAL_WIDTH = "&w=";

    private static final String PARAMS_BANNER_HEIGHT = "&rh=";
    private static final String PARAMS_BANNER_WIDTH = "&rw=";

    /**
     * A null ad or an empty URL comes back unchanged; the pieces appended below start with '&' and
     * add no '?'.
     */
    public static String handleAdUrl(Context context,String adUrl, int orientation, AdResponse adResponse) {
        if (adResponse == null) {
            return adUrl;
        }

        if (TextUtils.isEmpty(adUrl)) {
            return adUrl;
        }

        if (adResponse.isBannerAdType()) {
            // If either "&rw=" or "&rh=" is already present, nothing is appended, so a URL with
            // only one of them keeps just that one.
            if (!adUrl.contains(PARAMS_BANNER_WIDTH) &&!adUrl.contains(PARAMS_BANNER_HEIGHT)) {
                adUrl += "&rw=320&rh=50";
            }
            return adUrl;
        }

        // Any existing "&w=" or "&h=" leaves the URL untouched, so sizes set upstream are never
        // overwritten.
        if (adUrl.contains(PARAMS_INTERSTITIAL_WIDTH) || adUrl.contains(PARAMS_INTERSTITIAL_HEIGHT)) {
            return adUrl;
        }

        float density = context.getResources().getDisplayMetrics().density;
        // A non-positive density is treated as 1 so the division below stays meaningful; for
        // example, 1080x1920 pixels at density 3.0 gives 360x640.
        if (density <= 0) {
            density = 1.0f;
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int realWidth = (int) (screenWidth / density);
        int realHeight = (int) (screenHeight / density);

        // ORIENTATION_UNDEFINED marks "no swap"; the literals 1 and 2 match Configuration's
        // portrait and landscape values.
        int needSwap = Configuration.ORIENTATION_UNDEFINED;

        if(orientation == 1 && realWidth > realHeight){
            needSwap = orientation;
        }

        if(orientation == 2 && realWidth < realHeight){
            needSwap = orientation;
        }

        if (needSwap != Configuration.ORIENTATION_UNDEFINED) {
            // Width and height trade places; for example, portrait requested on a 640x360 screen
            // gives "&w=360&h=640".
            adUrl += PARAMS_INTERSTITIAL_WIDTH + realHeight + PARAMS_INTERSTITIAL_HEIGHT + realWidth;
        } else {
            adUrl += PARAMS_INTERSTITIAL_WIDTH + realWidth + PARAMS_INTERSTITIAL_HEIGHT + realHeight;;
        }
        return adUrl;
    }

    /**
     * Returns EMPTY_INPUT for null markup, INVALID_INPUT when the validator rejects it, and
     * LOAD_FAILED for any Throwable, decode errors included; only the iframe case returns a
     * non-null URL.
     */
    public static Object[] loadWebView(WebView  adView,String baseUrl ,String adMarkup) {
        if (adMarkup == null) {
            return new Object[]{WebViewLoadResult.EMPTY_INPUT, null};
        }
        try {
            if (WebViewValidator.validate(adMarkup)) {
                String loadedUrl = null;
                // The decoded bytes are turned into text with the platform default charset.
                String decodeStr = new String(Base64.decode(adMarkup, Base64.DEFAULT));
                // A decoded URL is shown inside an iframe page; any other markup is loaded as HTML
                if (URLUtil.isHttpsUrl(decodeStr) || URLUtil.isHttpUrl(decodeStr)) {
                    String template = "<html>\n" +
                            "<head>\n" +
                            "    <meta charset=\"utf-8\">\n" +
                            "    <title>Dravivan Ads</title>\n" +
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
                    // The URL is HTML-escaped so quotes or ampersands in it cannot end the src
                    // attribute early.
                    String html = template.replace("{iframe_url}", TextUtils.htmlEncode(decodeStr));
                    adView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                    loadedUrl = decodeStr;
                } else {
                    adView.loadDataWithBaseURL(baseUrl, decodeStr, "text/html", "utf-8", null);
                }
                return new Object[]{WebViewLoadResult.SUCCESS,loadedUrl};
            }
            return new Object[]{WebViewLoadResult.INVALID_INPUT, null};
        } catch (Throwable e) {
            return new Object[]{WebViewLoadResult.LOAD_FAILED, null};
        }
    }

    // Returns true for an http(s) URL that matches none of the allowed WebView hosts
    public static boolean isInvalidUrl(String url,boolean originImg) {
        // The url must not be null; any string not starting with "http" counts as valid, as does
        // any URL when originImg is true.
        if (url.startsWith("http")) {
            if(originImg){
                return false;
            }
            AppSettingManager manager = AppSettingHolder.manager;
            // A settings refresh for webViewHosts is submitted on every check, and the hosts are
            // then read from the settings as they stand at this point.
            ExecutorManager.execute(new AppSettingInitTask(manager, false, "webViewHosts"), "AppSetting_checkUpdate");
            String[] hosts = manager.settings.webViewHosts;
            String urlHost = Uri.parse(url).getHost();
            // An "all" entry allows every host, while an empty list makes every http URL invalid.
            for (String host : hosts) {
                if ("all".equals(host)) {
                    return false;
                }
                if (hostMatches(urlHost, host)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean hostMatches(String urlHost, String host) {
        if (urlHost == null || TextUtils.isEmpty(host)) {
            return false;
        }
        if (urlHost.equalsIgnoreCase(host)) {
            return true;
        }
        // This is a case-insensitive suffix match on a label boundary: "cdn.example.com" against
        // "example.com" gives start 3, the character there is '.', so it matches; "badexample.com"
        // gives start 2 with 'd', so it does not.
        int start = urlHost.length() - host.length() - 1;
        return start > 0 && urlHost.charAt(start) == '.'
                && urlHost.regionMatches(true, start + 1, host, 0, host.length());
    }
}
