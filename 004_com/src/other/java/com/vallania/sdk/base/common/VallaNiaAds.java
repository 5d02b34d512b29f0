/*
 * Holds the SDK's global entry points: one-time initialization, consent and do-not-track flags,
 * bidding tokens and the browser-agent choice. initializeSdk guards itself with two AtomicBooleans
 * and hands the work to SdkInitRunnable on the light executor. safeCallbackOnMainThread delivers
 * init results on the main looper. Consent flags go through PreferenceStore keys, and
 * canCollectPersonalInformation combines them.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.bid.BidTokenBuilder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.network.NetRequestType;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VallaNiaAds {
    public static final String SDK_VERSION = "2.0.4.2";
    /**
     * Checked first, so once true every later initializeSdk call reports success without
     * initializing again.
     */
    static final AtomicBoolean sSdkInitialized = new AtomicBoolean(false);
    /**
     * The compareAndSet in initializeSdk is the real gate against concurrent starts; the earlier
     * get is only a fast path.
     */
    static final AtomicBoolean sSdkInitializing = new AtomicBoolean(false);

    /**
     * Bound to the main looper so posted callbacks run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.IN_APP;
    /**
     * Once setBrowserAgent runs this stays true, and setBrowserAgentFromAdFlow stops changing the
     * agent.
     */
    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;

    /**
     * Checks run in order: already initialized reports success, initializing returns without
     * calling the callback, and an empty appId reports INIT_FAILED_INVALID_CONFIGURATION.
     * sdkInitParams must be non-null, because appId is read without a check.
     */
    public static void initializeSdk(final Context context,
                                     SdkInitParams sdkInitParams,
                                     final SDKInitCallback sdkInitCallback) {
        if (sSdkInitialized.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is already initialized");
            if (sdkInitCallback != null) {
                sdkInitCallback.onSuccess();
            }
            return;
        }

        if (sSdkInitializing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }

        if (TextUtils.isEmpty(sdkInitParams.appId)) {
            if (sdkInitCallback != null) {
                sdkInitCallback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
            }
            return;
        }

        // Set before handing off, so calls that arrive while the background task runs take an
        // early return.
        if (!sSdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        AppContextHolder appContextHolder = AppContextHolder.getInstance();
        // Stores the application context rather than the given one, so the holder does not keep an
        // Activity alive; a null context leaves any earlier value in place.
        if (context != null) {
            appContextHolder.context = context.getApplicationContext();
        }
        ExecutorManager.executeLight(new SdkInitRunnable(context, sdkInitParams, sdkInitCallback), "sdk-init");
    }

    public static void adapterEventReport(String reportAction, String message) {
        TrackEventData trackEventData = (new TrackEventData(null, reportAction)).putExtra("describe", message);
        TrackManager.getInstance().trackEvent(trackEventData);
    }

    /**
     * Runs inline when already on the main thread and otherwise posts to MAIN_HANDLER; a failure
     * whose error is null calls nothing.
     */
    public static void safeCallbackOnMainThread(final SDKInitCallback callback, final boolean isSuccess, final ComponentError error) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isSuccess) {
                callback.onSuccess();
            } else if (error != null) {
                callback.onError(error);
            }
        } else {
            MAIN_HANDLER.post(() -> {
                if (isSuccess) {
                    callback.onSuccess();
                } else if (error != null) {
                    callback.onError(error);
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

    public static void setGDPRConsent(boolean value) {
        PreferenceStore.setValue(PreferenceKeys.gdprConsent, value);
    }

    public static boolean isGDPRConsent() {
        return (Boolean) PreferenceKeys.gdprConsent.getValue();
    }

    public static void setDoNotTrackStatus(boolean value) {
        PreferenceStore.setValue(PreferenceKeys.notTrackStatus, value);
    }

    public static boolean isDoNotTrackStatus() {
        return (Boolean) PreferenceKeys.notTrackStatus.getValue();
    }

    public static String getBiddingToken(String adUnitId, long timeoutMs) {
        String token = BidTokenBuilder.buildBidToken(adUnitId, timeoutMs);
        return token;
    }

    private static void testRequest(Context context){
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient(builder);
        HashMap contentMap =new HashMap<>();
        RequestQueue queue = com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context,
                new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient),
                NetRequestType.CAMPAGIN);

        queue.add(new com.vallania.sdk.base.network.volley.toolbox.h(new TestResponseListener(), new TestErrorListener()));
    }

    /**
     * True only when GDPR consent is given and do-not-track is off.
     */
    public static boolean canCollectPersonalInformation() {
        return isGDPRConsent() && !isDoNotTrackStatus();
    }

    public static BrowserAgent getBrowserAgent() {
        return BrowserAgent.NATIVE;
    }

    /**
     * Values from the ad flow apply only until the client sets an agent explicitly.
     */
    public static void setBrowserAgentFromAdFlow(BrowserAgent value) {
        if (!sIsBrowserAgentOverriddenByClient)
            sBrowserAgent = value;
    }

    public static void setBrowserAgent(BrowserAgent browserAgent) {
        sBrowserAgent = browserAgent;
        sIsBrowserAgentOverriddenByClient = true;
    }

    public enum BrowserAgent {
        IN_APP, NATIVE;

        /**
         * Header value 1 maps to NATIVE; null and every other value give IN_APP.
         */
        public static BrowserAgent fromHeader(Integer val) {
            if (val == null) {
                return IN_APP;
            }

            switch (val) {
                case 1:
                    return NATIVE;
                default:
                    return IN_APP;
            }
        }
    }
}
