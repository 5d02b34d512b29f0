/*
 * Static entry point for SDK-wide state: initialization, consent flags, the bidding token and the
 * browser-agent choice. initializeSdk uses two atomic flags to block repeat and concurrent runs,
 * stores the application context and configures NTP time sync on the shared TimeManager. It then
 * hands the remaining setup to SdkInitTask on TaskExecutor. Consent and do-not-track values are
 * written through PrefsWriter and read back from PrefsKeys entries, and
 * canCollectPersonalInformation combines the two. The browser agent can come from the ad flow or
 * from the client, and once the client sets it, ad-flow values are ignored.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.bid.BidUrlBuilder;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonRequest;
import com.vallania.sdk.base.common.prefs.PrefsKeys;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.time.NtpTimeSource;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.manager.TimeManagerHolder;
import com.vallania.sdk.base.network.CampaignRequest;
import com.vallania.sdk.base.network.NetworkType;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VallaNiaAds {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Read by isSdkInitialized; nothing in this class sets it to true.
     */
    static final AtomicBoolean sSdkInitialized = new AtomicBoolean(false);
    /**
     * Claimed through compareAndSet in initializeSdk, so only one caller starts the init task.
     */
    static final AtomicBoolean sSdkInitializing = new AtomicBoolean(false);
    public static final String SDK_VERSION = "2.0.2.0";

    /**
     * Initializes the Dravivan SDK.
     *
     * @param context The context used to initialize the SDK, typically the application context.
     * @param initConfig The configuration settings for initializing the SDK.
     * @param initCallback The callback to be called with the initialization result.
     */
    public static void initializeSdk(Context context, InitConfig initConfig, SDKInitCallback initCallback) {
        // A repeat call after success gets onSuccess at once on the calling thread, not through
        // safeCallbackOnMainThread.
        if (sSdkInitialized.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is already initialized");
           if (initCallback != null) {
               initCallback.onSuccess();
            }
            return;
        }
        AtomicBoolean sdkInitializing = sSdkInitializing;
        // A call made while another init is running returns without calling initCallback.
        if (sdkInitializing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        // An empty or null appId fails before the initializing flag is taken, so a later call with
        // a valid config can still proceed.
        if (TextUtils.isEmpty(initConfig.appId)) {
            if (initCallback != null) {
                initCallback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
            }
            return;
        }
        // Two threads can both pass the earlier get check; this compareAndSet lets only one of
        // them continue.
        if (!sdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        ContextHolder contextHolder = ContextHolder.getInstance();
        if (context != null) {
            contextHolder.context = context.getApplicationContext();
        }

        // 启动 NTP 时间同步
        TimeManager timeManager = TimeManagerHolder.INSTANCE;
        // The time source is given these three public NTP hosts.
        timeManager.timeSource = new NtpTimeSource(new String[]{
                "pool.ntp.org",
                "time.google.com",
                "time.cloudflare.com",
        });
        // The manager is marked initialized right after its source is set.
        timeManager.initialized.set(true);

        // The rest of setup runs on the executor, so this method returns before setup finishes;
        // initCallback is passed along to the task.
        TaskExecutor.execute(new SdkInitTask(context, initConfig, initCallback));
    }

    /**
     * Reports an adapter event with no component context and the description under "describe".
     */
    public static void adapterEventReport(String eventName, String describe) {
        TrackManager.getInstance().track(
                new TrackEventData(eventName, null)
                        .putData("describe", describe)
        );
    }

    /**
     * On the main thread the callback runs at once; on any other thread it is posted to the main
     * looper. A false success with a null error calls nothing.
     */
    public static void safeCallbackOnMainThread(SDKInitCallback callback, boolean success, ComponentError error) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (success) {
                callback.onSuccess();
            } else if (error != null) {
                callback.onError(error);
            }
        } else {
            MAIN_HANDLER.post(() -> {
                if (success) {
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
        return VallaNiaAds.SDK_VERSION;
    }

    /**
     * Stored as a Boolean in preferences and read back by isGDPRConsent.
     */
    public static void setGDPRConsent(boolean isConsent) {
        PrefsWriter.write(PrefsKeys.gdprConsent, Boolean.valueOf(isConsent));
    }

    public static boolean isGDPRConsent() {
        return (Boolean) PrefsKeys.gdprConsent.get();
    }

    public static void setDoNotTrackStatus(boolean isDoNotTrackStatus) {
        PrefsWriter.write(PrefsKeys.doNotTrackEntry, Boolean.valueOf(isDoNotTrackStatus));
        // Turning do-not-track on also queues a privacy-protect request, but only when a context
        // is held; turning it off only updates the stored value.
        if (isDoNotTrackStatus) {
            Context ctx = ContextHolder.getInstance().getContext();
            if (ctx == null) return;
            CommonRequest req = new CommonRequest(CommonConstants.getPrivacyProtectUrl());
            CampaignRequest campaignRequest = new CampaignRequest(ctx,  req,  new PrivacyProtectListener());
            Networking.getCampaginRequestQueue(ctx).add(campaignRequest);
        }
    }

    public static boolean isDoNotTrackStatus() {
        return (Boolean) PrefsKeys.doNotTrackEntry.get();
    }

    public static String getBiddingToken(String unitid, long expireMillis) {
        return BidUrlBuilder.buildBidUrl(unitid, expireMillis);
    }

    private static void testRequest(Context context) {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient(builder);
        new HashMap<>();
        com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(
                context,
                new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient),
                NetworkType.CAMPAGIN
        ).add(new com.vallania.sdk.base.network.volley.toolbox.h(new ConnectListener(), new ErrorListener()));
    }

    /**
     * Consent true with do-not-track false gives true; every other pair of values gives false.
     */
    public static boolean canCollectPersonalInformation() {
        return isGDPRConsent() && !isDoNotTrackStatus();
    }

    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.IN_APP;
    // 一旦开发者通过 API 手动指定浏览器 Agent，则 AdFlow 中的配置不生效
    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;

    public static BrowserAgent getBrowserAgent() {
        return sBrowserAgent;
    }

    /**
     * Ignored once setBrowserAgent has been called.
     */
    public static void setBrowserAgentFromAdFlow(BrowserAgent browserAgent) {
        if (!sIsBrowserAgentOverriddenByClient) {
            sBrowserAgent = browserAgent;
        }
    }

    public static void setBrowserAgent(BrowserAgent browserAgent) {
        sBrowserAgent = browserAgent;
        sIsBrowserAgentOverriddenByClient = true;
    }

    public enum BrowserAgent {
        IN_APP,
        NATIVE;

        /**
         * Null, 0 and any unlisted value map to IN_APP, and only 1 maps to NATIVE; a header of 2,
         * for example, gives IN_APP.
         */
        public static BrowserAgent fromHeader(Integer headerValue) {
            if (headerValue == null) {
                return IN_APP;
            }

            switch (headerValue) {
                case 1:
                    return NATIVE;
                case 0:
                default:
                    return IN_APP;
            }
        }
    }

}
