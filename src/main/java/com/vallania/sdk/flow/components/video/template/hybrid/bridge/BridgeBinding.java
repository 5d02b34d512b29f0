package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.os.Handler;
import android.os.Looper;

import com.vallania.sdk.base.network.bean.HybridConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends native events (video played, paused, progress, ad cover, clicks) to the hybrid page through
 * its JS bridge, with the template's hybrid config.
 */
public final class BridgeBinding {
    public final HybridJsBridge callbackInvoker;
    public final HybridConfig config;
    /** elapsedRealtime of the last video progress report, 0 before the first. */
    public long progressAnchorMs;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BridgeBinding(HybridJsBridge bridge, HybridConfig config) {
        this.callbackInvoker = bridge;
        this.config = config != null ? config : new HybridConfig();
    }

    public void send(String event, Map<String, ?> params) {
        if (callbackInvoker == null) {
            return;
        }
        Map<String, String> values = null;
        if (params != null) {
            values = new LinkedHashMap<>();
            for (Map.Entry<String, ?> e : params.entrySet()) {
                values.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        callbackInvoker.send(event, values);
    }

    public void dispatch(String event, Map<String, ?> params) {
        send(event, params);
    }

    public void dispatchEvent(String event, Map<String, ?> params) {
        send(event, params);
    }

    public void sendEvent(String event, Map<String, ?> params) {
        send(event, params);
    }

    public void invokeJsCallback(String event, Map<String, ?> params) {
        send(event, params);
    }

    /** Sends on the main thread after the current work, so a view change is laid out first. */
    public void sendDeferred(String event, Map<String, ?> params) {
        handler.post(() -> send(event, params));
    }
}
