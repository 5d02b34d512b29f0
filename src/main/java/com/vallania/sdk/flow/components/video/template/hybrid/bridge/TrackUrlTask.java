/*
 * Parses a JSON array of URL strings and, for each non-empty http or https entry, invokes the
 * Tracking.handleTrackUrl API with the bridge's context. VideoHybridBridge.fireTracker runs it on
 * the IO pool.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Locale;

/**
 * Fires the tracker URLs a hybrid video page sent (a JSON array of strings) through the
 * Tracking.handleTrackUrl API, as the end card bridge does; only http and https URLs are fired.
 */
public final class TrackUrlTask implements Runnable {
    public final VideoHybridBridge bridge;
    public final String urlsJson;
    public final String type;

    public TrackUrlTask(VideoHybridBridge bridge, String urlsJson, String type) {
        this.bridge = bridge;
        this.urlsJson = urlsJson;
        this.type = type;
    }

    @Override
    public void run() {
        try {
            // Null or empty input fires nothing.
            if (TextUtils.isEmpty(urlsJson)) {
                return;
            }
            JSONArray array = new JSONArray(urlsJson);
            for (int i = 0; i < array.length(); i++) {
                String url = array.optString(i);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                String lower = url.toLowerCase(Locale.US);
                if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] fireTracker blocked non-http url: " + url);
                    continue;
                }
                // Each URL gets its own parameter map and config, so every URL is a separate API
                // invocation.
                HashMap<String, Object> params = new HashMap<>();
                params.put("trackUrl", url);
                if (!TextUtils.isEmpty(type)) {
                    params.put("trackType", type);
                }
                params.put("trackSource", "h5");
                ApiCallConfig config = new ApiCallConfig("@{Tracking.handleTrackUrl()}", true);
                config.params = params;
                ApiRegistry.INSTANCE.invoke(config, bridge.context, null);
            }
        } catch (Throwable t) {
            // Any throw, such as malformed JSON, ends the loop, so URLs after the failing point
            // are not fired, while those before it already were.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] fireTracker failed: " + t);
        }
    }
}
