/*
 * Holds a redirect count, three timing values and an integer option field. parse and toJsonString
 * map each field to a JSON key of the same name, falling back to the field defaults.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONObject;

public final class ClickApiConfig {
    public int redirectTimes = 10;
    /**
     * 3 * 1000 = 3000 and 15 * 1000 = 15000, the same fallbacks parse uses, so a missing key
     * matches a fresh instance.
     */
    public int redirectTimeOut = 3 * 1000; //3s
    public int redirectTimeOutWithLoading = 15 * 1000; //15s
    /**
     * A long, read with optLong; 30 * 60 * 1000 = 1,800,000.
     */
    public long urlFrom302Expire = 30 * 60 * 1000; //30分钟
    public int showInAppBrowserFunctions = 0x00;

    public static ClickApiConfig parse(String jStr) {
        ClickApiConfig result = new ClickApiConfig();
        // Null or empty input returns all defaults without parsing.
        if (TextUtils.isEmpty(jStr)) { return result; }
        try {
            // The opt calls do not throw, so invalid text is the only failure here, and it leaves
            // every field at its default. A single key with a non-numeric value falls back on its
            // own.
            JSONObject json = new JSONObject(jStr);
            result.redirectTimes = json.optInt("redirectTimes", 10);
            result.redirectTimeOut = json.optInt("redirectTimeOut", 3000);
            result.redirectTimeOutWithLoading = json.optInt("redirectTimeOutWithLoading", 15000);
            result.showInAppBrowserFunctions = json.optInt("showInAppBrowserFunctions", 0x00);
            result.urlFrom302Expire = json.optLong("urlFrom302Expire", 30 * 60 * 1000);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("toModel, e = ", e));
        }
        return result;
    }

    /**
     * A null config throws on the first put and is logged, returning "{}".
     */
    public static String toJsonString(ClickApiConfig config) {
        JSONObject json = new JSONObject();
        try {
            json.put("redirectTimes", config.redirectTimes);
            json.put("redirectTimeOut", config.redirectTimeOut);
            json.put("redirectTimeOutWithLoading", config.redirectTimeOutWithLoading);
            json.put("showInAppBrowserFunctions", config.showInAppBrowserFunctions);
            json.put("urlFrom302Expire", config.urlFrom302Expire);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ClickApiConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
