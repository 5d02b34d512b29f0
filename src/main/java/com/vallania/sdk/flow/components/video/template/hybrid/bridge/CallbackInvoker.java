/*
 * Sends a native result to the page as a "callback" message with the callback id and, when
 * present, the result; nothing is sent without a bridge or id.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CallbackInvoker {

    public static void invoke(@Nullable HybridJsBridge bridge, @Nullable String callbackId, @Nullable String result) {
        if (bridge == null || TextUtils.isEmpty(callbackId)) return;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[HybridBridge] [" + CallbackInvoker.class.getSimpleName() + "] invokeCallback Native->h5 callback id=" + callbackId + " result=" + result);
        Map<String, String> p = new LinkedHashMap<>();
        p.put("id", callbackId);
        // An empty result is left out rather than sent as "", so the page gets only the id.
        if (!TextUtils.isEmpty(result)) {
            p.put("result", result);
        }
        bridge.send("callback", p);
    }
}
