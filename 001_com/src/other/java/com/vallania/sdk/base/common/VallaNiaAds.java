/*
 * Static entry point that gates SDK initialization and stores privacy settings. It also forwards
 * adapter events to tracking, exposes bidding tokens and holds the browser agent choice.
 * initializeSdk first applies the mute setting. It then returns early if the SDK is already
 * initialized, already initializing, or given an invalid config. Otherwise it claims
 * sSdkInitializing with compareAndSet, stores the application context and queues SdkInitTask. GDPR
 * consent lives in three places that setGDPRConsent updates together: a volatile in-memory cache,
 * the integer gdprStatus and a persisted preference. Readers prefer the cache. Callbacks to app
 * code are wrapped so that any exception they throw is only logged.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.base.common.bid.BiddingTokenGenerator;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefWriter;
import com.vallania.sdk.base.common.prefs.Prefs;
import com.vallania.sdk.flow.components.AdActivityTracker;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class VallaNiaAds {
    public static final String SDK_VERSION = "2.0.7.2";
    /**
     * Checked first by initializeSdk and read by isSdkInitialized.
     */
    static final AtomicBoolean sSdkInitialized = new AtomicBoolean(false);
    /**
     * Claimed by initializeSdk before the init task is queued.
     */
    static final AtomicBoolean sSdkInitializing = new AtomicBoolean(false);

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The mute setting is applied before any other check, so it takes effect even on repeated
     * calls or after initialization.
     */
    public static void initializeSdk(@NonNull final Context context, final InitConfig config, final SDKInitCallback callback) {
        if (config != null) {// Apply the global video mute setting
            VideoMuteConfig.globalMuted = config.muted;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [VideoMuteConfig] global muted = " + config.muted);
        }
        if (sSdkInitialized.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is already initialized");
            // The success callback runs synchronously on the caller's thread here, not through
            // safeCallbackOnMainThread.
            if (callback != null) {
                try {
                    callback.onSuccess();
                } catch (Throwable error) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", error));
                }
            }
            return;
        }
        // A second caller during initialization returns without any callback being invoked.
        if (sSdkInitializing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        // The initializing flag is not claimed on this path, so a later call with a valid appKey
        // can still proceed.
        if (config == null || TextUtils.isEmpty(config.appKey)) {
            if (callback != null) {
                try {
                    callback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
                } catch (Throwable error) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", error));
                }
            }
            return;
        }
        // The flag is set before the async task is queued, so calls arriving meanwhile take an
        // early return.
        if (!sSdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        AppContextHolder contextHolder = AppContextHolder.getInstance();
        if (context != null) {
            // Only the application context is kept; a null context leaves the holder's previous
            // value unchanged.
            contextHolder.appContext = context.getApplicationContext();
        }
        CommonConstants.loadDeveloperPrimaryDomain(context);
        AdActivityTracker.init(context);
        // The rest of initialization, including reporting to the callback, is left to SdkInitTask
        // on TaskExecutor under the name "sdk-init".
        TaskExecutor.execute(new SdkInitTask(context, config, callback), "sdk-init");
    }

    /**
     * The raw params string is always attached as "describe". If it parses as JSON, placementId
     * becomes unit_id and source becomes the event source, so {"placementId":"p1","source":"s"}
     * yields unit_id p1 and source s. Empty values are not copied.
     */
    public static void adapterEventReport(String eventName, String params) {
        TrackEvent event = new TrackEvent(null, eventName).addParam("describe", params);
        try {
            if (!TextUtils.isEmpty(params)) {
                JSONObject jsonObject = new JSONObject(params);
                String showUnitId = jsonObject.optString("placementId", "");
                String source = jsonObject.optString("source", "");
                if (!TextUtils.isEmpty(showUnitId)) {
                    event.addParam("unit_id", showUnitId);
                }
                if (!TextUtils.isEmpty(source)) {
                    event.source = source;
                }
            }
        } catch (Exception e) {
            // Unparsable params are reported without the extracted fields
        }
        // Reached even when parsing fails, so the metric is still tracked with only the "describe"
        // field.
        TrackManager.getInstance().trackMetric(event);
    }

    /**
     * Invokes the callback directly when already on the main looper and otherwise posts it to
     * MAIN_HANDLER. A failure with a null error invokes nothing.
     */
    public static void safeCallbackOnMainThread(final SDKInitCallback callback, final boolean isSuccess, final ComponentError error) {
        if (callback == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isSuccess) {
                try {
                    callback.onSuccess();
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", t));
                }
            } else if (error != null) {
                try {
                    callback.onError(error);
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", t));
                }
            }
        } else {
            MAIN_HANDLER.post(() -> {
                if (isSuccess) {
                    try {
                        callback.onSuccess();
                    } catch (Throwable t) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", t));
                    }
                } else if (error != null) {
                    try {
                        callback.onError(error);
                    } catch (Throwable t) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("SDK init error=", t));
                    }
                }
            });
        }
    }

    public static boolean isSdkInitialized() {
        return sSdkInitialized.get();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Updates the cache, the integer status and the persisted preference, so all three readers
     * agree.
     */
    public static void setGDPRConsent(boolean isConsent) {
        sGdprConsentCache = isConsent;
        VallaNiaAds.setGdprStatus(isConsent);
        PrefWriter.put(Prefs.gdprConsentStore, isConsent);
    }

    /**
     * The in-memory value wins, and the persisted preference is the fallback when consent was not
     * set in this process.
     */
    public static boolean isGDPRConsent() {
        Boolean cached = sGdprConsentCache;
        if (cached != null) {
            return cached;
        }
        return (Boolean) Prefs.gdprConsentStore.get();
    }

    /**
     * Counts as set if either the in-memory cache or the persisted store holds a value.
     */
    public static boolean isGDPRConsentSet() {
        return sGdprConsentCache != null || Prefs.gdprConsentStore.isSet();
    }

    /**
     * Only persisted, with no in-memory cache, unlike GDPR consent.
     */
    public static void setDoNotTrackStatus(boolean isDoNotTrack) {
        PrefWriter.put(Prefs.doNotTrackStore, isDoNotTrack);
    }

    public static boolean isDoNotTrackStatus() {
        return (Boolean) Prefs.doNotTrackStore.get();
    }

    public static String getBiddingToken(String unitId, long time) {
        return BiddingTokenGenerator.getToken(unitId, time);
    }

    public enum BrowserAgent {
        NONE,
        IN_APP,
        NATIVE
    }

    // 1: consent granted, 2: consent denied, 3: not set
    private static volatile int gdprStatus = 3;

    /**
     * Null means consent has not been set through setGDPRConsent in this process.
     */
    private static volatile Boolean sGdprConsentCache;

    public static int getGdprStatus() {
        return gdprStatus;
    }

    /**
     * Maps true to 1 and false to 2; the value stays at 3 until this is first called.
     */
    public static void setGdprStatus(boolean gdprStatus) {
        VallaNiaAds.gdprStatus = gdprStatus ? 1 : 2;
    }

    /**
     * True only with GDPR consent given and do-not-track off.
     */
    public static boolean canCollectPersonalInformation() {
        // For example, consent given with do-not-track on returns false.
        return isGDPRConsent() && !isDoNotTrackStatus();
    }

    /**
     * Set to true by setBrowserAgent to record that the client chose the agent.
     */
    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;

    @Deprecated
    public static void setBrowserAgent(@NonNull VallaNiaAds.BrowserAgent newBrowserAgent) {
        sBrowserAgent = newBrowserAgent;
        sIsBrowserAgentOverriddenByClient = true;
    }

    public static BrowserAgent getBrowserAgent() {
        return sBrowserAgent;
    }

    //Default to NONE
    @NonNull
    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.NONE;

}
