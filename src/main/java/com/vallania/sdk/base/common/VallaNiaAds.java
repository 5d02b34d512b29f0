/*
 * Static entry point of the SDK. initializeSdk uses two atomic flags to refuse repeated or
 * concurrent initialization and hands the slow work to a thread pool task. GDPR consent is cached
 * in memory and persisted, and do-not-track is persisted only; together they decide
 * canCollectPersonalInformation. The browser agent can be set by the host app or by the ad flow,
 * and the host app's choice wins permanently once made. safeCallbackOnMainThread delivers an init
 * result on the main thread whatever thread calls it.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.bid.BidRequestEncoder;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.flow.components.AdActivityTracker;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class VallaNiaAds { 
    
    @NonNull 
    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.NONE;
    /**
     * Becomes true in setBrowserAgent and is never cleared by this class, so from then on
     * setBrowserAgentFromAdFlow has no effect.
     */
    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;

    public static final String SDK_VERSION = "2.0.7.0";
    /**
     * initializeSdk treats sSdkInitialized as a final state: once it is true, every later call
     * only reports success. sSdkInitializing blocks new attempts while one is running.
     */
    static final AtomicBoolean sSdkInitialized = new AtomicBoolean(false);
    static final AtomicBoolean sSdkInitializing = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 初始化SDK
     *
     * @param context  context
     * @param initConfig  config
     * @param callback   callback
     */
    public static void initializeSdk(@NonNull final Context context, final InitConfig initConfig,
                                     final SDKInitCallback callback) {
        // 1. 预配置与应用层静音设置 (在真正初始化前设定好)
        if (initConfig != null) {
            // The mute setting is applied before the state checks, so even a call made after
            // initialization still changes the global mute.
            VideoMuteConfig.globalMuted = initConfig.isMuted;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                "    >> [VideoMuteConfig] global muted = " + VideoMuteConfig.globalMuted);
        }
        // 2. 状态拦截：检查是否已经初始化成功 (不可逆)
        if (sSdkInitialized.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is already initialized");
            // 哪怕已经初始化，再次调用 callback 也是安全的
            if (callback != null) {
                try {
                    callback.onSuccess();
                } catch (Throwable callbackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                }
            }
            return;
        }
        // 3. 状态拦截：检查是否正在初始化中 (防止并发冲突)
        if (sSdkInitializing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            // 注意：正在初始化时，新的 callback 将被丢弃
            return;
        }
        // 4. 参数校验
        if (initConfig == null || TextUtils.isEmpty(initConfig.appKey)) {
            if (callback != null) {
                try {
                    callback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
                } catch (Throwable callbackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                }
            }
            return;
        }
        // ============ 正式下沉到 ThreadPool 开始生命周期 ============
        // 5. 锁定初始化状态，不允许重入
        if (!sSdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        // 6. 上下文准备
        AppContextHolder appContextHolder = AppContextHolder.getInstance();
        // With a null context, the stored application context is left unchanged.
        if (context != null) {
            appContextHolder.appContext = context.getApplicationContext();
        }
        CommonConstants.loadDeveloperPrimaryDomain(context);
        AdActivityTracker.install(context);
        // 7. 将真正耗时的初始化核心逻辑交给线程池异步执行
        ThreadPoolManager.executeLight(new SdkInitTask(context, initConfig, callback), "sdk-init");
    }


    public static void adapterEventReport(String event, String msg) {
        TrackManager.getInstance().track(new TrackEventData(null, event).putData("describe",msg));
    }

    /**
     * A success flag calls onSuccess, while a failure calls onError only when an error object is
     * given. A failure with a null error delivers nothing. Exceptions thrown by the callback are
     * logged and never propagate. On the main thread the callback runs immediately; otherwise it
     * is posted to MAIN_HANDLER.
     */
    public static void safeCallbackOnMainThread(final SDKInitCallback callback, final boolean success, final ComponentError innerSdkError) {
        if (callback == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在主线程
            if (success) {
                try {
                    callback.onSuccess();
                } catch (Throwable callbackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                }
            } else if (innerSdkError != null) {
                try {
                    callback.onError(innerSdkError);
                } catch (Throwable callbackError) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                }
            }
        } else {
            // 在子线程，强行 Post 到主线程执行
            MAIN_HANDLER.post(() -> {
                if (success) {
                    try {
                        callback.onSuccess();
                    } catch (Throwable callbackError) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                    }
                } else if (innerSdkError != null) {
                    try {
                        callback.onError(innerSdkError);
                    } catch (Throwable callbackError) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK init error=" + callbackError);
                    }
                }
            });
        }
    }

    /**
     * 返回SDK是否初始化成功
     *
     * @return SDK是否初始化成功，初始化成功返回true， 否则返回false
     */
    public static boolean isSdkInitialized() {
        return sSdkInitialized.get();
    }

    
    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Null until setGDPRConsent runs in this process; before then, reads fall back to the stored
     * preference.
     */
    private static volatile Boolean sGdprConsentCache;
    /**
     * Stays 3 until consent is set, then becomes 1 for consent or 2 for refusal.
     */
    private static volatile int gdprStatus = 3;

    
    /**
     * Updates the memory cache, the status code and the stored preference, in that order.
     */
    public static void setGDPRConsent(boolean gdprConsent) {
        sGdprConsentCache = gdprConsent;
        VallaNiaAds.setGdprStatus(gdprConsent);
        PrefStore.save(PrefKeys.gdprConsent, gdprConsent);
    }

    public static boolean isGDPRConsent() {
        Boolean cache = sGdprConsentCache;
        return cache != null ? cache : PrefKeys.gdprConsent.getValue();
    }

    /**
     * True if consent was set in this process or a stored value already exists.
     */
    public static boolean isGDPRConsentSet() {
        return sGdprConsentCache != null || PrefKeys.gdprConsent.contains();
    }

    
    public static void setDoNotTrackStatus(boolean doNotTrack) {
        PrefStore.save(PrefKeys.notTrackStatus, doNotTrack);
    }

    
    public static boolean isDoNotTrackStatus() {
        return PrefKeys.notTrackStatus.getValue();
    }

    public static String getBiddingToken(String placementId, long expiredDuration) {
        return BidRequestEncoder.encodeBidParams(placementId, expiredDuration);
    }

    public static int getGdprStatus() {
        return gdprStatus;
    }

    public static void setGdprStatus(boolean gdprConsent) {
        gdprStatus = gdprConsent ? 1 : 2;
    }

    /** 
 * 用于指示是否可以采集用户设备信息
 */
    public static boolean canCollectPersonalInformation() {
        // Requires both consent and the absence of do-not-track. For example, consent true with
        // do-not-track true returns false.
        return isGDPRConsent() && !isDoNotTrackStatus();
    }

    /**
     * 获取当前sdk底层设置的浏览器类型
     *
     * @return 浏览器类型
     */
    
    public static BrowserAgent getBrowserAgent() {
        return sBrowserAgent;
    }

    /**
     * 设置浏览器类型
     *
     * @param browserAgent 浏览器类型
     */
    
    
    @Deprecated
    public static void setBrowserAgent(@NonNull BrowserAgent browserAgent) {
        sBrowserAgent = browserAgent;
        sIsBrowserAgentOverriddenByClient = true;
    }

    /**
     * The browser agent the ad flow config asks for; it applies only while the host app has not
     * chosen one with setBrowserAgent.
     */
    public static void setBrowserAgentFromAdFlow(@NonNull BrowserAgent adFlowBrowserAgent) {
        // For example, after the host app calls setBrowserAgent(NATIVE), an ad flow request for
        // IN_APP is ignored and NATIVE remains.
        if (!sIsBrowserAgentOverriddenByClient) {
            sBrowserAgent = adFlowBrowserAgent;
        }
    }

    public enum BrowserAgent {
        
        
        NONE,
        
        
        IN_APP,
        
        NATIVE
    }
}
