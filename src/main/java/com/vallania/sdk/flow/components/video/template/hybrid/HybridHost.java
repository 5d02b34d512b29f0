package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;

/**
 * What a hybrid page's JS bridge is wired to: the bridge itself, the readiness guard that falls
 * back when the page fails, and an optional listener told how long the page took to be ready.
 */
public final class HybridHost {
    public final HybridJsBridge bridge;
    public final HybridReadinessGuard readinessGuard;
    public final ReadinessListener errorSink;
    public TimingListener timingListener;

    public HybridHost(HybridJsBridge bridge, HybridReadinessGuard readinessGuard, ReadinessListener errorSink) {
        this.bridge = bridge;
        this.readinessGuard = readinessGuard;
        this.errorSink = errorSink;
    }

    public HybridHost(HybridJsBridge bridge, HybridReadinessGuard readinessGuard, TimingListener timingListener) {
        this(bridge, readinessGuard, (ReadinessListener) null);
        this.timingListener = timingListener;
    }

    /** Gets the guard's start time and the time from its last update to the page being ready. */
    public interface TimingListener {
        void onTimed(long startedAt, long elapsedMs);
    }
}
