/*
 * Parses a JSON text and keeps only its inline_url value.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONObject;

/**
 * Parsed response holding the inline_url value.
 */
public final class InlineApiResponse {

    /**
     * Stays null when the input is empty or not valid JSON.
     */
    public String inlineUrl;

    public static InlineApiResponse parse(String jsonStr) {
        InlineApiResponse response = new InlineApiResponse();
        if (TextUtils.isEmpty(jsonStr)) return response;
        try {
            JSONObject json = new JSONObject(jsonStr);
            // optString returns an empty string when the key is absent, so valid JSON without
            // inline_url yields "" rather than null.
            response.inlineUrl = json.optString("inline_url");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [InlineApiResponse] toResponse Failed: ", e));
        }
        return response;
    }
}
