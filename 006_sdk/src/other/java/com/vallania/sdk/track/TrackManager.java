/*
 * Entry point for metrics tracking: filters events by name and by the global tracking setting,
 * then hands each one to the shared logging API provider under the action "collect". Construction
 * starts a dispatcher thread and links the provider only when the SDK is initialized. getInstance
 * returns the held singleton after initialization and a fresh, unlinked instance before it.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.LoggingApiProvider;

import java.util.List;

public final class TrackManager {

    /**
     * Static, so each construction after SDK initialization replaces the dispatcher for all
     * instances.
     */
    public static TrackDispatcher dispatcher;

    public boolean enabled = true;
    public LoggingApiProvider loggingApiProvider;

    /**
     * Event names that are tracked even when enabled is false.
     */
    public final static List<String> eventTypes = List.of(
            "load", "load_success", "load_failed",
            "show", "imp", "show_failed",
            "click"
    );


    public TrackManager() {
        if (VallaNiaAds.isSdkInitialized()) {
            dispatcher = new TrackDispatcher();
            ApiProviderManager instance = ApiProviderManager.getInstance();
            if (instance.loggingApiProvider == null) {
                instance.loggingApiProvider = new LoggingApiProvider();
            }
            loggingApiProvider = instance.loggingApiProvider;
        }
    }

    /**
     * Before initialization each call builds a new instance with no provider or dispatcher; after
     * it, the holder's single instance is returned.
     */
    public static TrackManager getInstance() {
        if (VallaNiaAds.isSdkInitialized()) {
            return TrackManagerHolder.instance;
        } else {
            return new TrackManager();
        }
    }

    public void track(final TrackEventData eventData) {
        try {
            String eventName = eventData.eventName;
            // The enabled flag gates only names outside the list; for example "click" passes while
            // disabled, but a custom name or an empty name is dropped.
            if (TextUtils.isEmpty(eventName) || !eventTypes.contains(eventName)) {
                if (!enabled) {
                    return;
                }
            }
            // The global tracking setting overrides everything, including listed names.
            if (SdkSettings.adSetting.isTrackingDisabled()) {
                return;
            }
            // The provider is taken from getInstance, not from this object, so an instance built
            // before initialization still reports through the singleton once the SDK is ready.
            TrackManager trackManager = TrackManager.getInstance();
            String actionTrack = "collect";
            LoggingApiProvider provider = trackManager.loggingApiProvider;
            if (provider == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Metrics track failed,loggingApiProvider is null!");
            } else {
                provider.report(actionTrack, eventData, null, null, true, null);
            }
        } catch (Exception ex) {
            // Any failure, including a null eventData, is logged and never reaches the caller.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ex);
        }
    }
}
