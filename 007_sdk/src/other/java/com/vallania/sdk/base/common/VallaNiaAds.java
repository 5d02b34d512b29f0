/*
 * Static entry point of the SDK: it starts initialization, reports adapter events, exposes the
 * version and stores privacy choices. initializeSdk guards against repeated and concurrent calls
 * with two atomic flags, records the application context and hands the real work to an SdkInitTask
 * on the task executor. safeCallbackOnMainThread delivers an init result to the caller's callback
 * on the main thread. Consent and do-not-track flags are written through PrefsWriter, read back
 * from PrefKeys and combined by canCollectPersonalInformation.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.BuildConfig;
import com.vallania.sdk.base.common.bid.BiddingTokenProvider;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.network.RequestType;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class VallaNiaAds {

    /**
     * When true, initializeSdk answers at once with onSuccess; isSdkInitialized reports this flag.
     */
    static final AtomicBoolean sSdkInitialized = new AtomicBoolean(false);

    /**
     * Marks initialization in progress; initializeSdk claims it with compareAndSet so that only
     * one caller starts SdkInitTask.
     */
    static final AtomicBoolean sSdkInitializing = new AtomicBoolean(false);

    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;

    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.NONE;

  /*
   * SDK Initialization
   */

    public static final String SDK_VERSION = BuildConfig.DRAVIVAN_VERSION;

    public static void initializeSdk(final Context context, final InitConfig config, final SDKInitCallback callback) {
        // Callback exceptions are caught and logged here and below, so a failing callback cannot
        // break the caller.
        if (sSdkInitialized.get()) {
            VallaniaLog.log(CUSTOM, "SDK is already initialized");
            if (callback != null) {
                try {
                    callback.onSuccess();
                } catch (Throwable th) {
                    VallaniaLog.log(CUSTOM, "SDK init error=" + th);
                }
            }
            return;
        }

        // A call made while initialization is running returns without invoking its callback at
        // all.
        if (sSdkInitializing.get()) {
            VallaniaLog.log(CUSTOM, "SDK is currently initializing.");
            return;
        }

        // config must be non-null. An empty appKey fails with an invalid-configuration error
        // before the initializing flag is claimed, so a later call with a valid key can still
        // start.
        if (TextUtils.isEmpty(config.appKey)) {
            if (callback != null) {
                try {
                    callback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
                } catch (Throwable th) {
                    VallaniaLog.log(CUSTOM, "SDK init error=" + th);
                }
            }
            return;
        }

        //init sdk
        if (!sSdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(CUSTOM, "SDK is currently initializing.");
            return;
        }

        // Set the application context.
        AppContextHolder appContextHolder = AppContextHolder.getInstance();
        // The application context is stored rather than the passed one; a null context leaves the
        // holder unchanged but is still passed to SdkInitTask.
        if (context != null) {
            appContextHolder.appContext = context.getApplicationContext();
        }

        TaskExecutor.execute(new SdkInitTask(context, config, callback), "sdk-init");
    }

    /**
     * Reports an event from an adapter.
     */
    public static void adapterEventReport(String event, String describe) {
        EventTracker.getInstance().track(new TrackEvent(null, event).addParam("describe", describe));
    }

    public static void safeCallbackOnMainThread(final SDKInitCallback callback, final boolean isSuccess, final ComponentError error) {
        if (callback == null) return;

        // Off the main thread the callback is posted to MAIN_HANDLER and runs later; on the main
        // thread it runs at once. A failure with a null error invokes nothing in either case.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> {
                try {
                    if (isSuccess) {
                        callback.onSuccess();
                    } else {
                        if (error == null) return;
                        callback.onError(error);
                    }
                } catch (Throwable th) {
                    VallaniaLog.log(CUSTOM, "SDK init error=" + th);
                }
            });

            return;
        }

        try {
            if (isSuccess) {
                callback.onSuccess();
            } else {
                if (error == null) return;
                callback.onError(error);
            }
        } catch (Throwable th) {
            VallaniaLog.log(CUSTOM, "SDK init error=" + th);
        }
    }

    /**
     * Built from the main looper when the class loads, so posts from any thread run on the main
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());


    /**
     * 是否初始化
     */
    public static boolean isSdkInitialized() {
        return sSdkInitialized.get();
    }

    /**
     * SDK 版本
     */
    public static String getSDKVersion() {
        return BuildConfig.DRAVIVAN_VERSION;
    }

    /**
     * 用户是否允许GDPR
     *
     * @param consent true : 允许 false 不允许
     */
    public static void setGDPRConsent(boolean consent) {
        PrefsWriter.put(PrefKeys.privacyGdprConsent, consent);
    }

    /**
     * 获取用户是否允许GDPR
     */
    public static boolean isGDPRConsent() {
        return (Boolean) PrefKeys.privacyGdprConsent.get();
    }

    /**
     * 设置DNT 是否不追踪
     */
    public static void setDoNotTrackStatus(boolean dnt) {
        PrefsWriter.put(PrefKeys.privacyNotTrackStatus, dnt);
    }

    /**
     * 获取DNT 是否不追踪
     */
    public static boolean isDoNotTrackStatus() {
        return (Boolean) PrefKeys.privacyNotTrackStatus.get();
    }

    /**
     * 用于竞价，获取 token
     */
    public static String getBiddingToken(String adTypeName,long timeOutMillis) {
        return BiddingTokenProvider.getBiddingToken(adTypeName,timeOutMillis);
    }


    private static void testRequest(Context context){
        okhttp3.OkHttpClient.Builder httpClientBuilder = new okhttp3.OkHttpClient.Builder();
        okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient(httpClientBuilder);

        Map<String,String> mapHeader = new HashMap<>();

      com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context, new com.vallania.sdk.base.network.volley.OkHttpStack(httpClient, null), RequestType.CAMPAGIN)
              .add(new com.vallania.sdk.base.network.volley.toolbox.j(new TestRequestListener(), new TestRequestErrorListener()));
    }

    @Deprecated
    public static void setBrowserAgent(BrowserAgent browserAgent){
        return;
    }

    public static BrowserAgent getBrowserAgent() {
        return BrowserAgent.NONE;
    }

    /**
     * True only when consent is given and do-not-track is off; for example, consent true with
     * do-not-track true gives false.
     */
    public static boolean canCollectPersonalInformation() {
        return isGDPRConsent() && !isDoNotTrackStatus();
    }

    public enum BrowserAgent {
        NONE,
        IN_APP,
        NATIVE
    }
}
