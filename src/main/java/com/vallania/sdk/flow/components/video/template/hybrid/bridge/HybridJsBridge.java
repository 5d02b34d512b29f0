package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridError;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class HybridJsBridge {
    /**
     * postMessage runs on a WebView background thread rather than the main thread, hence volatile;
     * heartbeatAcked turns true when the page answers a callback whose id equals lastCallbackId.
     */
    public volatile String lastCallbackId;
    public volatile boolean heartbeatAcked = true;
    public int missedHeartbeats = 0;
    public final HeartbeatTask heartbeatTask = new HeartbeatTask(this);

    public final AtomicInteger callbackIdSeq = new AtomicInteger(1);
    public final ConcurrentHashMap<String, Object> pendingCallbacks = new ConcurrentHashMap<>();

    public HybridHost host;
    public AdWebView webView;
    public HandlerRegistry registry;

    /**
     * Set by flushPending and cleared by reset; while it is false, dispatch holds outbound URLs in
     * pendingQueue instead of evaluating them.
     */
    public boolean ready = false;
    public final java.util.ArrayList<String> pendingQueue = new java.util.ArrayList<>();
 
    /**
     * First heartbeat delay, read by handle on onWebReady; zero or less disables the heartbeat.
     */
    public long heartbeatIntervalMs = 1000L;
    public int retryLimit = 3;
    public boolean heartbeatStarted = false;

    /**
     * Lets page script probe support: true for a name in the static
     * HandlerRegistry.supportedMethods set or with a handler in the current registry, and false
     * for a null or empty name.
     */
    @JavascriptInterface
    public boolean isMethodSupported(@Nullable String action) {
        // Copied to a local so that a reset on another thread cannot null it between the null
        // check and the lookup.
        HandlerRegistry registry = this.registry;
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        if (HandlerRegistry.supportedMethods.contains(action)) {
            return true;
        }
        return registry != null && registry.handlers.containsKey(action);
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridBridge][" +
                            HybridJsBridge.class.getSimpleName() + "]receive msg h5->native : " + message);
            BridgeMessage bridgeMessage = BridgeMessage.parse(message);
            if (bridgeMessage == null) return;
            // if CallbackHybrid, then remove callback from map
            if ("callback".equals(bridgeMessage.action)) {
                String callbackId = bridgeMessage.params.get("id");
                if (!TextUtils.isEmpty(callbackId)) {
                    pendingCallbacks.remove(callbackId);
                    // Only an answer to the latest tracked id counts as a heartbeat
                    // acknowledgement; answers to older ids are just removed from
                    // pendingCallbacks.
                    if (callbackId.equals(lastCallbackId)) {
                        heartbeatAcked = true;
                    }
                }
            }
            // Handling moves to the main thread. Unparseable messages return before this point and
            // get no reply.
            ExecutorHub.mainExecutor.runOnMain(() -> handle(bridgeMessage));
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridBridge] postMessage failed: ", t));
        }
    }

    public final void handle(@NonNull BridgeMessage msg) {
        if (host == null) {
            return;
        }
        if ("onHybridError".equals(msg.action)) {
            String code = msg.params.get("code");
            String errMsg = msg.params.get("message");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridProtocolHandler][" + HybridHost.class.getSimpleName() + "] onHybridError code=" + code + " msg=" + errMsg);
            host.readinessGuard.fallback(HybridError.H5_ERROR, "code=" + (code == null ? "" : code) + ", message=" + (errMsg == null ? "" : errMsg));
            return;
        }
        if ("onWebReady".equals(msg.action)) {
            // Read before the flag is set so the timing listener below fires only on the first
            // onWebReady, not on repeats.
            boolean wasReady = host.readinessGuard.ready;
            host.readinessGuard.ready = true;
            Runnable timeoutTask = host.readinessGuard.timeoutTask;
            if (timeoutTask != null) {
                ExecutorHub.mainExecutor.handler.removeCallbacks(timeoutTask);
            }

            host.bridge.flushPending();
            HybridJsBridge bridge = host.bridge;
            // heartbeatStarted keeps repeated onWebReady messages from posting the task twice; the
            // first run waits one interval, 1000 ms by default.
            if (!bridge.heartbeatStarted) {
                    long interval = bridge.heartbeatIntervalMs;
                    if (interval <= 0) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "[HybridBridge] heartbeat disabled (interval<=0)");
                    } else {
                        bridge.heartbeatStarted = true;
                        if (bridge.heartbeatTask != null) {
                            ExecutorHub.mainExecutor.handler.postDelayed(bridge.heartbeatTask, interval);
                        }
                    }
            }

            if (!wasReady && host.timingListener != null) {
                host.timingListener.onTimed(
                        host.readinessGuard.startedAt,
                        host.readinessGuard.lastUpdatedAt > 0
                                ? SystemClock.elapsedRealtime() - host.readinessGuard.lastUpdatedAt
                                : 0
                );
            }
            return;
        }
        if ("callback".equals(msg.action)) {
            return;
        }

        HybridJsBridge bridge = host.bridge;
        HandlerRegistry registry = bridge.registry;
        if (registry == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridProtocolHandler][" + HybridHost.class.getSimpleName() + " method not wired (no host): " + msg.action);
            // Errors sent back to the page: 105 when no registry is wired, 100 for an unknown
            // action, 200 when the handler throws, carrying the throwable's message.
            ErrorResponder.sendError(msg, host.bridge, 105, "bridge not ready");
            return;
        }

        String method = msg.action;
        HybridMethodHandler h = registry.handlers.get(method);
        if (h == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridBridge] [" + HandlerRegistry.class.getSimpleName() + "]unknown method: " + method);
            ErrorResponder.sendError(msg, bridge, 100, "method " + method + " is undefined");
            return;
        }
        try {
            h.handle(registry.callbacks, msg, bridge);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridBridge][" + HandlerRegistry.class.getSimpleName() + "] invoke failed, method=" + method + ": " + t);
            ErrorResponder.sendError(msg, bridge, 200,
                    t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    public final void send(@NonNull String action, Map<String, String> params) {
        String url;
        if (params == null || params.isEmpty()) {
            url = "cta://".concat(action);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("cta://").append(action).append('?');
            boolean first = true;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (TextUtils.isEmpty(e.getKey())) continue;
                if (!first) sb.append('&');
                first = false;
                sb.append(e.getKey()).append('=').append(encode(e.getValue()));
            }
            url = sb.toString();
        }
        dispatch(url);
    }

    /**
     * Always hops to the main thread, so ready and pendingQueue are read and changed only there;
     * URLs beyond the cap are logged and dropped, never retried.
     */
    public final void dispatch(@NonNull String url) {
        ExecutorHub.mainExecutor.runOnMain(() -> {
            if (!ready) {
                // messages are held until the page reports ready, up to 64 of them
                if (pendingQueue.size() < 64) {
                    pendingQueue.add(url);
                    VallaniaLog.log(
                            VallaniaLog.AdLogEvent.CUSTOM,
                            StringUtils.format("[HybridBridge] queue(not ready) => ", url)
                    );
                } else {
                    VallaniaLog.log(
                            VallaniaLog.AdLogEvent.CUSTOM,
                            StringUtils.format("[HybridBridge] drop(queue full) => ", url)
                    );
                }
                return;
            }
            evaluate(url);
        });
    }

    /**
     * Sends one URL by calling window.ZMATHybridBridge with it as a single-quoted string literal.
     * It does nothing if the page has not defined that function or the WebView is missing or
     * destroyed.
     */
    public final void evaluate(@NonNull String url) {
        try {
            AdWebView w = webView;
            if (w == null || w.destroyed) return;
            String js = "javascript:" +
                    "if(window.ZMATHybridBridge&&typeof window.ZMATHybridBridge==='function'){" +
                    "window.ZMATHybridBridge('" + (url == null ? "" : url.replace("\\", "\\\\").replace("'", "\\'")) + "');}";
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "[HybridBridge] => " + url
            );
            w.evaluateJavascript(js, null);
        } catch (Throwable t) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridBridge] evaluate failed: ", t)
            );
        }
    }

    /**
     * Marks the bridge ready and replays queued URLs in the order they were queued, emptying the
     * queue first; later calls do nothing until reset sets ready back to false.
     */
    public final void flushPending() {
        ExecutorHub.mainExecutor.runOnMain(() -> {
            if (ready) return;
            ready = true;
            if (!pendingQueue.isEmpty()) {
                java.util.ArrayList<String> copy = new java.util.ArrayList<>(pendingQueue);
                pendingQueue.clear();
                for (String s : copy) {
                    evaluate(s);
                }
            }
        });
    }

    /**
     * Also clears the acknowledgement state so a later start begins fresh, and removes any posted
     * heartbeat run from the main handler.
     */
    public final void stopHeartbeat() {
        heartbeatStarted = false;
        lastCallbackId = null;
        heartbeatAcked = true;
        missedHeartbeats = 0;
        if (heartbeatTask != null) {
            ExecutorHub.mainExecutor.handler.removeCallbacks(heartbeatTask);
        }
    }

    /**
     * After this handle ignores late page messages because host is null, and sends queue again
     * until the next ready. The ZMATHybridBridge interface is removed only while the WebView is
     * still alive.
     */
    public final void reset() {
        stopHeartbeat();
        host = null;
        ready = false;
        pendingQueue.clear();
        registry = null;
        pendingCallbacks.clear();
        try {
            AdWebView w = webView;
            if (w != null && !w.destroyed) {
                w.removeJavascriptInterface("ZMATHybridBridge");
            }
        } catch (Throwable ignore) {}
        webView = null;
    }

    /**
     * URLEncoder writes spaces as '+', which are turned into %20; a literal '+' is already encoded
     * as %2B so it is untouched, for example "a+b c" becomes a%2Bb%20c.
     */
    private static String encode(String v) {
        if (v == null) return "";
        try {
            String enc = URLEncoder.encode(v, "UTF-8");
            return enc.replace("+", "%20");
        } catch (UnsupportedEncodingException ignore) {
            return "";
        }
    }


    public final void setDurationMillis(long heartbeatIntervalMs) { this.heartbeatIntervalMs = heartbeatIntervalMs; }

    public final void setTextSize(int missThreshold) { this.retryLimit = missThreshold; }

    public final void setJsCallback(HandlerRegistry registry) { this.registry = registry; }

    public final void setWebView(AdWebView webView) { this.webView = webView; }

    public final void setHybridBridge(HybridHost host) { this.host = host; }

    /**
     * release is reset under another name; onFallback only stops the heartbeat and keeps the
     * queue, host and WebView.
     */
    public final void release() { reset(); }

    public final void onFallback() { stopHeartbeat(); }
}
