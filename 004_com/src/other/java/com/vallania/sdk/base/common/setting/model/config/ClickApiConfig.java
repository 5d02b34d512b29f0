/*
 * Holds three click-handling settings preset by the constructor and converts them to and from flat
 * JSON text; parsing changes only the keys that hold usable values and never throws.
 */
package com.vallania.sdk.base.common.setting.model.config;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

public final class ClickApiConfig {
    public int     redirectTimes;
    public int     redirectTimeOut;
    public boolean showInAppBrowser;

    public ClickApiConfig() {
        redirectTimes = 10;
        redirectTimeOut = 1000;
        showInAppBrowser = true;
    }

    /**
     * Each opt call falls back to the preset, so {"redirectTimes":"3"} sets 3 and leaves
     * redirectTimeOut at 1000 and showInAppBrowser true. optBoolean accepts true or false as a
     * boolean or as that text in any case; anything else keeps the preset. Only malformed text
     * reaches the catch.
     */
    public static ClickApiConfig fromJsonString(final String json) {
        final ClickApiConfig config = new ClickApiConfig();
        if (TextUtils.isEmpty(json)) {
            return config;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);
            //redirectTimes
            config.redirectTimes = jsonObject.optInt("redirectTimes", config.redirectTimes);
            //redirectTimeOut
            config.redirectTimeOut = jsonObject.optInt("redirectTimeOut", config.redirectTimeOut);
            //showInAppBrowser
            config.showInAppBrowser = jsonObject.optBoolean("showInAppBrowser", config.showInAppBrowser);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("toModel, e = ", e));
        }
        return config;
    }

    /**
     * The three puts take primitives and cannot fail for these keys, so only a null config reaches
     * the catch, and the result is then "{}".
     */
    public static String toJsonString(final ClickApiConfig config){
        final JSONObject json = new JSONObject();
        try {
            json.put("redirectTimes", config.redirectTimes);
            json.put("redirectTimeOut", config.redirectTimeOut);
            json.put("showInAppBrowser", config.showInAppBrowser);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [ClickApiConfig] toJsonString Failed: ", e));
        }
        return json.toString();
    }
}
