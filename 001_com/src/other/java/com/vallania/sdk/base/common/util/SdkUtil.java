/*
 * Builds ad request URLs, loads ad markup into a WebView, and checks http URLs against the
 * configured host allow list. handleAdUrl appends size query parameters: banners get the
 * response's render size, and other types get the screen size in dp. loadWebView Base64-decodes a
 * payload and loads it as HTML, or wraps it in a full-size iframe page when the payload is itself
 * an http(s) URL. isInvalidUrl reads the allowed patterns from SettingsHolder and uses hostMatches
 * for exact and parent-domain host matches.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.webview.WebViewResultCode;
import com.vallania.sdk.base.common.webview.WebViewUrlValidator;
import com.vallania.sdk.base.network.AdResponse;

@Keep
public class SdkUtil {
    /**
     * Appended directly to the URL, each with a leading ampersand; w and h carry interstitial
     * sizes, rw and rh carry banner render sizes.
     */
    private static final String PARAMS_INTERSTITIAL_WIDTH = "&w=";
    private static final String PARAMS_INTERSTITIAL_HEIGHT = "&h=";
    private static final String PARAMS_BANNER_WIDTH = "&rw=";
    private static final String PARAMS_BANNER_HEIGHT = "&rh=";
    /**
     * Returns url unchanged when adResponse is null, url is empty or the matching size parameters
     * are already present, so a second call does not add them twice.
     */
    public static String handleAdUrl(Context context, String url, int renderType, AdResponse adResponse) {
        if (adResponse == null || TextUtils.isEmpty(url)) {
            return url;
        }

        if (adResponse.isBannerAdType()){
            if (url.contains(PARAMS_BANNER_WIDTH) || url.contains(PARAMS_BANNER_HEIGHT)){
                return url;
            }
            int width = adResponse.getRenderWidth();
            int height = adResponse.getRenderHeight();
            // Non-positive render sizes fall back to 320x50; for example, width 0 and height 90
            // yield &rw=320&rh=90.
            if (width <= 0){
                width =320;
            }
            if (height <= 0){
                height = 50;
            }
            String widthParam = PARAMS_BANNER_WIDTH + width;
            String heightParam = PARAMS_BANNER_HEIGHT + height;
            return url + widthParam + heightParam;
        }
        // 如果已经包含参数，直接返回原URL
        if (url.contains(PARAMS_INTERSTITIAL_WIDTH) || url.contains(PARAMS_INTERSTITIAL_HEIGHT)) {
            return url;
        }

        // 获取屏幕密度
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1.0f; // 防止除零错误
        }

        // Example: a 1080x2400 pixel screen at density 2.75 gives 392x872 dp, since the int casts
        // truncate 392.7 and 872.7.
        int w = context.getResources().getDisplayMetrics().widthPixels;
        int h = context.getResources().getDisplayMetrics().heightPixels;

        // 将原始宽高比转换为密度无关像素单位
        int adjustedWidth = (int)(w / density);
        int adjustedHeight = (int)(h / density);

        // 竖屏/横屏转换判定
        boolean isLandTransformablePortrait = renderType == 1 &&
                adjustedWidth > adjustedHeight;
        boolean isPortraitTransformableLand = renderType == 2 &&
                adjustedWidth < adjustedHeight;

        int finalWidth;
        int finalHeight;

        if (isLandTransformablePortrait || isPortraitTransformableLand) {
            finalWidth = adjustedHeight;
            finalHeight = adjustedWidth;
        } else {
            finalWidth = adjustedWidth;
            finalHeight = adjustedHeight;
        }

        // 构造参数字符串
        String widthParam = PARAMS_INTERSTITIAL_WIDTH + finalWidth;
        String heightParam = PARAMS_INTERSTITIAL_HEIGHT + finalHeight;

        return url + widthParam + heightParam;
    }

    /**
     * Returns a WebViewResultCode plus the iframe URL, which is set only when the decoded payload
     * was an http or https URL. A null url gives MISSING_PARAM, a rejected one gives URL_REJECTED,
     * and any throwable, including bad Base64, gives LOAD_ERROR.
     */
    public static Object[] loadWebView(WebView webView, String baseUrl, String url) {
        if (url == null) {
            return new Object[]{WebViewResultCode.MISSING_PARAM, null};
        }
        try {
            // The validator sees the still-encoded string, before Base64 decoding.
            if (!WebViewUrlValidator.isValid(url)) {
                return new Object[]{WebViewResultCode.URL_REJECTED, null};
            }
            byte[] data = Base64.decode(url, 0);
            String htmlData = new String(data);
            String iframeUrl = null;
            // A decoded URL becomes the src of a full-window iframe in a page with zeroed margins
            // and no text selection or dragging; any other decoded text is loaded as HTML against
            // baseUrl.
            if (URLUtil.isHttpsUrl(htmlData) || URLUtil.isHttpUrl(htmlData)) {
                String html = ("<html>\n" +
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
                        "    <iframe id=\"ad-container\" allow=\"autoplay\" src=\"" + "{iframe_url}\" scrolling=\"no\" frameborder=\"0\" style=\"width:100%;height:100%\"></iframe>\n" +
                        "</body>\n"
                        + "\n" +
                        "</html>").replace("{iframe_url}",htmlData);
                webView.loadDataWithBaseURL(baseUrl,html , "text/html", "utf-8", null);
                iframeUrl = htmlData;
            } else {
                webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", null);
            }
            return new Object[]{WebViewResultCode.SUCCESS, iframeUrl};
        } catch (Throwable throwable) {
            return new Object[]{WebViewResultCode.LOAD_ERROR, null};
        }
    }

    /**
     * Returns true only for a URL starting with http whose host matches no allowed pattern; other
     * URLs and apiForce calls are never reported invalid.
     */
    public static boolean isInvalidUrl(String url, boolean apiForce) {
        if (!url.startsWith("http")) {
            return false;
        }
        if (apiForce) {
            return false;
        }
        String[] allowedUrlPatterns = SettingsHolder.settings.config.allowedUrlPatterns;
        String urlHost = Uri.parse(url).getHost();
        for (String pattern : allowedUrlPatterns) {
            // "all" allows every url; other entries match the url's host or a domain above it. An
            // empty pattern list marks every http url invalid.
            if ("all".equals(pattern)) {
                return false;
            }
            if (hostMatches(urlHost, pattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For urlHost ads.example.com and host example.com, start is 15 - 11 - 1 = 3; the char there
     * is a dot and the rest matches. badexample.com fails because its char at index 2 is not a
     * dot, and start must exceed zero, so .example.com does not count.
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
}
