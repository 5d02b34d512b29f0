/*
 * Builds the table that maps page action names to handler instances. The constructor registers a
 * fixed set of handlers, each under every name it reports, into one mutable map. A separate fixed
 * set lists the actions the bridge handles itself. Registration and clear() both act on that map,
 * so after clear() nothing is routed until register is called again.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.CloseMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.CompanionEventMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.DismissMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.DownloadMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.GetRequestMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.GetRequestResultMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.GetV3ParamsMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.HybridClickMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.MetricsMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.NotifyMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.PauseMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.RewardMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.TrackerMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.VideoControlMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.ViewReadyMethod;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl.ViewVisibilityMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps action names to handler instances. The shared callbacks object is passed to every handler
 * call.
 */
public final class HandlerRegistry {

    /**
     * Set once in the constructor; this class only stores it.
     */
    public final HybridBridgeCallbacks callbacks;
    /**
     * Public and mutable, and one handler may sit under several keys.
     */
    public final HashMap<String, HybridMethodHandler> handlers = new HashMap<>();

    /**
     * These actions are handled inside HybridJsBridge.handle() and are never put in handlers.
     * isMethodSupported reports them even with no registry.
     */
    public static final Set<String> supportedMethods;
    static {
        // Wrapped read-only below, so membership can be tested but add or remove throws
        // UnsupportedOperationException.
        HashSet<String> set = new HashSet<>();
        set.add("onWebReady");
        set.add("onHybridError");
        set.add("callback");
        supportedMethods = Collections.unmodifiableSet(set);
    }

    /**
     * Registration order matters only when names clash, because a later handler with the same name
     * replaces the earlier one.
     */
    public HandlerRegistry(HybridBridgeCallbacks callbacks) {
        this.callbacks = callbacks;
        // Each call fills one key per name from getNames(), so a handler reporting two aliases
        // occupies two keys.
        register(new HybridClickMethod());
        register(new VideoControlMethod());
        register(new ViewVisibilityMethod());
        register(new MetricsMethod());
        register(new TrackerMethod());
        register(new RewardMethod());
        register(new CloseMethod());
        register(new NotifyMethod());
        register(new GetV3ParamsMethod());
        register(new GetRequestMethod());
        register(new GetRequestResultMethod());
        register(new DownloadMethod());
        register(new DismissMethod());
        register(new PauseMethod());
        register(new ViewReadyMethod());
        register(new CompanionEventMethod());
    }

    /**
     * A duplicate name silently overwrites the previous mapping.
     */
    public final void register(HybridMethodHandler handler) {
        // A null array from getNames() throws NullPointerException here and stops the constructor
        // midway.
        for (String name : handler.getNames()) {
            // With handlers A then B both named "close", lookups of "close" reach B.
            handlers.put(name, handler);
        }
    }
    /**
     * After this, every registered action gets error 100 from handle().
     */
    public final void clear() {
        // Iterates a copy of the distinct instances, so a handler under several names is visited
        // once.
        for (HybridMethodHandler h : new HashSet<>(handlers.values())) {
            try {
                h.getClass();
            } catch (Throwable ignored) {
            }
        }
        // The static supportedMethods set is untouched, so those built-in actions are still
        // reported.
        handlers.clear();
    }
}
