/*
 * Runs as a self-rescheduling loop on the main handler that checks whether the hybrid page
 * answered the previous heartbeat and then sends the next one. Each run first settles the previous
 * heartbeat. It drops that heartbeat's pending callback, counts a miss if `heartbeatAcked` is
 * still false, or resets the count if it is true. It then sends a fresh `onHeartbeat` with a new
 * callback id and reposts itself after `heartbeatIntervalMs`. All state lives on the shared
 * `HybridJsBridge`, so a heartbeat only counts as answered if `heartbeatAcked` becomes true
 * between two runs.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridError;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridHost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Periodic heartbeat: checks that the previous heartbeat was answered and sends the next one.
 */
public final class HeartbeatTask implements Runnable {
    public final HybridJsBridge hybridChannel;

    public HeartbeatTask(HybridJsBridge hybridChannel) {
        this.hybridChannel = hybridChannel;
    }

    @Override
    public void run() {
        // Checked at the start of every run, so clearing `heartbeatStarted` ends the loop: the run
        // returns without reposting.
        if (!hybridChannel.heartbeatStarted) {
            return;
        }

        // Check whether the previous heartbeat was answered
        if (hybridChannel.lastCallbackId != null) {
            // The previous heartbeat's callback entry is removed whether or not it was answered,
            // so stale heartbeat ids don't build up in `pendingCallbacks`.
            hybridChannel.pendingCallbacks.remove(hybridChannel.lastCallbackId);
            if (!hybridChannel.heartbeatAcked) {
                hybridChannel.missedHeartbeats++;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[HybridBridge] heartbeat miss " + hybridChannel.missedHeartbeats + "/" + hybridChannel.retryLimit);
                // A `retryLimit` of 0 or less never disconnects; misses are only logged. With
                // `retryLimit` 3, the third consecutive unanswered heartbeat stops the loop and
                // triggers fallback.
                if (hybridChannel.retryLimit > 0
                        && hybridChannel.missedHeartbeats >= hybridChannel.retryLimit) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] heartbeat lost => disconnect");
                    hybridChannel.stopHeartbeat();
                    // Notify protocol handler so it can trigger fallback.
                    HybridHost handler = hybridChannel.host;
                    if (handler != null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridProtocolHandler]["
                                + HybridHost.class.getSimpleName() + "] heartbeat lost => fallback");
                        handler.readinessGuard.fallback(HybridError.HEARTBEAT_LOST, null);
                    }
                    // Returns without sending or reposting, so the loop ends here.
                    return;
                }
            } else {
                // Any answered heartbeat resets the count, so only consecutive misses reach the
                // limit.
                hybridChannel.missedHeartbeats = 0;
            }
        }

        // Send a new heartbeat
        String callbackId = String.valueOf(hybridChannel.callbackIdSeq.getAndIncrement());
        // The id and the unanswered flag are set before sending, so the next run judges exactly
        // this heartbeat.
        hybridChannel.lastCallbackId = callbackId;
        hybridChannel.heartbeatAcked = false;
        hybridChannel.pendingCallbacks.put(callbackId, "onHeartbeat");

        Map<String, String> params = new LinkedHashMap<>();
        params.put("callbackid", callbackId);
        hybridChannel.send("onHeartbeat", params);

        // Reposts this same instance; the loop continues until a run sees `heartbeatStarted` false
        // or reaches the miss limit.
        ExecutorHub.mainExecutor.handler.postDelayed(this, hybridChannel.heartbeatIntervalMs);
    }
}
