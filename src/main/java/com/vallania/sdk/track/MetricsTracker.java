/*
 * Sends TrackEventData through the shared LoggingApiProvider as "collect" events. getInstance
 * returns the holder's single instance once the SDK is initialized, and otherwise a fresh tracker
 * whose constructor returned early without a provider. trackEvent filters by event name and the
 * enabled flag, then by the global tracking-disabled setting, before logging.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.LoggingApiProvider;

import java.util.List;

public final class MetricsTracker {

    /**
     * Events named here are sent even when enabled is false.
     */
    public static final List metricEvents = List.of(
            "load",
            "load_success",
            "load_failed",
            "show",
            "imp",
            "show_failed",
            "click");
    /**
     * Static, so every constructor run after SDK initialization replaces the cache seen by all
     * instances.
     */
    public static SessionCache reporter;
    public LoggingApiProvider loggingProvider;

    public boolean enabled = true;

    public MetricsTracker() {
        // Before initialization no provider is attached, so tracking through this instance only
        // logs a failure.
        if (!VallaNiaAds.isSdkInitialized()) return;
        reporter = new SessionCache();
        ApiProviderManager manager = ApiProviderManager.getInstance();
        if (manager.loggingApiProvider == null) {
            manager.loggingApiProvider = new LoggingApiProvider();
        }
        loggingProvider = manager.loggingApiProvider;
    }

    public static MetricsTracker getInstance() {
        if (VallaNiaAds.isSdkInitialized()) {
            return MetricsTrackerHolder.INSTANCE;
        }
        return new MetricsTracker();
    }

    public void trackEvent(TrackEventData trackEvent) {
        try {
            String name = trackEvent.eventName;
            // E.g. "click" skips the enabled check, while "custom" or an empty name is sent only
            // if enabled is true.
            if (TextUtils.isEmpty(name) || !metricEvents.contains(name)) {
                if (!enabled) return;
            }
            if (SettingsHolder.INSTANCE.isTrackingDisabled()) return;
            // The provider is taken from getInstance(), not from this instance's own field.
            LoggingApiProvider provider = getInstance().loggingProvider;
            if (provider == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "Metrics track failed,loggingApiProvider is null!");
            } else {
                provider.logEvent("collect", trackEvent, null, null, true, null);
            }
        } catch (Exception e) {
            // Any exception, including one from a null trackEvent, is only logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
        }
    }
}
