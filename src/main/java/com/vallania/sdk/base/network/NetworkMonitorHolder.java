/*
 * Links OkHttp call timing to the monitor. The single, eagerly built instance gives each call a
 * TimingEventListener that reports back here through a weak reference. Each report is logged, then
 * passed on as state 1 when a callback is set and still reachable.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.ref.WeakReference;

import okhttp3.EventListener;

/**
 * Gives each monitored call a {@link TimingEventListener}, logs its report and tells the
 * monitor callback that a call got through.
 */
public final class NetworkMonitorHolder implements TimingReportListener {
    private static final NetworkMonitorHolder INSTANCE = new NetworkMonitorHolder();

    public volatile WeakReference<NetworkMonitorCallback> callbackRef;

    private NetworkMonitorHolder() {
    }

    public static NetworkMonitorHolder getInstance() {
        return INSTANCE;
    }

    public EventListener createEventListener(String host) {
        return new TimingEventListener(host, new WeakReference<TimingReportListener>(this));
    }

    @Override
    public void onReport(String report) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "network timing " + report);
        // The volatile field is read once into a local, so a concurrent swap between the null
        // check and get cannot cause a NullPointerException.
        WeakReference<NetworkMonitorCallback> ref = callbackRef;
        NetworkMonitorCallback callback = ref != null ? ref.get() : null;
        if (callback != null) {
            callback.call(1);
        }
    }
}
