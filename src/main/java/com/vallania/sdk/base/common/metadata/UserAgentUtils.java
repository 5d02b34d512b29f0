/*
 * Offers four independent ways to obtain a user-agent string. Three of them ask the platform
 * WebView stack: the public default-UA call, the hidden WebSettings constructor reached by
 * reflection, and a throwaway WebView. Each of these three logs any Throwable and returns "" on
 * failure. The fourth builds a string from Build properties and needs no WebView.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.reflect.Constructor;

public abstract class UserAgentUtils {


    /**
     * Get UA through WebSettings
     */
    public static String getUserAgentFromWebSettings(Context context) {
        String usUa = "";
        try {
            // WebSettings.getDefaultUserAgent was added in API 17 (JELLY_BEAN_MR1), so on older
            // devices "" is returned without trying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                return usUa;
            }
            usUa = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [UserAgentUtils]  obtainUaWithWebSettings Failed: ",throwable));
        }
        return usUa;
    }

    /**
     * Obtain UA through WebSettings constructor reflection
     */
    public static String getUserAgentViaReflection(Context context) {
        String usUa = "";
        try {
            // This constructor is not public API, so any failure to find or invoke it is caught
            // below, and "" is returned.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            WebSettings webSettings = constructor.newInstance(context, null);
            usUa = webSettings.getUserAgentString();
            // Resets the accessibility flag; this step is skipped if an earlier step throws.
            constructor.setAccessible(false);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [UserAgentUtils]  obtainUaWithWebSettingsReflection Failed: ",throwable));
        }
        return usUa;
    }

    /**
     * Obtain ua by constructing a webview
     */
    public static String getUserAgentFromWebView(Context context) {
        String usUa = "";
        try {
            // A real WebView is built only to read its settings, then destroyed to release it.
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            usUa = webSettings.getUserAgentString();
            webView.destroy();
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [UserAgentUtils]  obtainUaWithWebview Failed: ",throwable));
        }
        return usUa;
    }

    /**
     * Build a ua locally from the device build properties
     */
    public static String buildFallbackUserAgent() {
        String ua = "";
        try {
            String verName = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            String display = Build.DISPLAY;
            // Without a release or a model, the fixed string is returned instead.
            if (TextUtils.isEmpty(verName) || TextUtils.isEmpty(model)) {
                ua = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
                return ua;
            }
            // A null display becomes "" so the concatenation does not contain the text "null".
            display = display != null ? display : "";
            // For example, release 13, model M1 and display X1 give "Mozilla/5.0 (Linux; Android
            // 13; M1 Build/X1) AppleWebKit/535.19 …", keeping the fixed WebKit and Chrome tail.
            ua = "Mozilla/5.0 (Linux; Android " + verName + "; " + model + " Build/" + display + ") AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [UserAgentUtils]  obtainUaWithLocal Failed: ",e));
        }
        return ua;
    }
}
