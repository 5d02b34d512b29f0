package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.bid.BiddingTokenProvider;
import com.vallania.sdk.base.common.executor.IoExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.common.prefs.DravivanPrefs;
import com.vallania.sdk.base.common.prefs.PrefEditor;
import com.vallania.sdk.base.common.time.NtpSyncState;
import com.vallania.sdk.base.manager.Clock;
import com.vallania.sdk.base.manager.ClockHolder;
import com.vallania.sdk.base.network.NetworkRequest;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.QueueType;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.MetricsTracker;
import com.vallania.sdk.track.TrackEventData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is the root access point that must be initialized in order to access the
 * Dravivan Application SDK.
 */
public class VallaNiaAds {
    public final static String SDK_VERSION = "2.0.2.2";

    /**
     * Two separate flags: one for a finished init and one for an init in progress.
     */
    final static AtomicBoolean sSdkInitialized = new AtomicBoolean(false);
    final static AtomicBoolean sSdkInitializing = new AtomicBoolean(false);

    /** An enumeration of native browser agent behaviors based on X-Browser-Agent headers. */
    public enum BrowserAgent {

        /**
         * Open all web links in InApp Browser.
         *
         * This is the default behavior for the Dravivan SDK. If an ad response does not include a
         * native browser header, we will default to IN_APP unless it was overridden by the client
         * app.
         */
        IN_APP,

        NATIVE;

        /**
         * Only the value 1 selects NATIVE. Null and every other value give IN_APP.
         */
        public static BrowserAgent fromHeader(final Integer xBrowserAgent) {
            if (xBrowserAgent == null) {
                return IN_APP;
            }
            return xBrowserAgent == 1 ? NATIVE : IN_APP;
        }
    }

    /**
     * Once the client has called setBrowserAgent, AdFlow updates are ignored for the rest of the
     * process.
     */
    private static volatile boolean sIsBrowserAgentOverriddenByClient = false;
    private final static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static volatile BrowserAgent sBrowserAgent = BrowserAgent.IN_APP;


    /**
     * Initialize Dravivan SDK
     */
    public static void initializeSdk(Context context, SdkInitConfiguration config, SDKInitCallback callback) {
        // A repeat call after success gets onSuccess at once, on the calling thread.
        if (sSdkInitialized.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is already initialized");
            if(callback != null){
                callback.onSuccess();
            }
            return;
        }

        // A call made while init is running returns without ever invoking its callback.
        if (sSdkInitializing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        // An empty app key reports error 10100 and leaves both flags unset, so init can be tried
        // again.
        if (TextUtils.isEmpty(config.appKey)) {
            if (callback != null) {
                callback.onError(ComponentError.create(ComponentError.INIT_FAILED_INVALID_CONFIGURATION));
            }
            return;
        }

        if (!sSdkInitializing.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "SDK is currently initializing.");
            return;
        }
        // 上下文（确保使用ApplicationContext）
        ContextProvider contextProvider = ContextProvider.getInstance();
        if (context != null) {
            // Only the application context is kept, so no Activity is held. A null context leaves
            // the stored value unchanged.
            contextProvider.appContext = context.getApplicationContext();
        }
        // 配置NTP时间同步服务器
        ReentrantReadWriteLock clockLock = Clock.LOCK;
        Clock clock = ClockHolder.INSTANCE;
        String[] ntpServers = new String[]{"pool.ntp.org", "time.google.com", "time.cloudflare.com"};
        // The clock is given three NTP servers and enabled before the background init starts.
        clock.timeSource = new NtpSyncState(ntpServers);
        clock.enabled.set(true);
        // IO线程做初始化工作
        IoExecutor.execute(new SdkInitTask(context, config, callback));
    }

    public static void adapterEventReport(String eventName, String eventMessage) {
        MetricsTracker.getInstance().trackEvent(new TrackEventData(eventName, null).addData("describe",eventMessage));
    }

    public static void safeCallbackOnMainThread(final SDKInitCallback callback, boolean isSuccess, ComponentError error) {
        // On the main thread the callback runs directly; otherwise it is posted. If isSuccess is
        // false and error is null, no callback is invoked.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isSuccess) {
                callback.onSuccess();
            }else if(error != null){
                callback.onError(error);
            }

        } else {
            MAIN_HANDLER.post(() -> {
                if (isSuccess) {
                    callback.onSuccess();
                }else if(error != null){
                    callback.onError(error);
                }


            });
        }
    }

    public static boolean isSdkInitialized() {
       return  sSdkInitialized.get();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void setGDPRConsent(boolean state){
        PrefEditor.setValue(DravivanPrefs.gdprConsent, state);
    }

    public static boolean isGDPRConsent(){
        return (boolean) DravivanPrefs.gdprConsent.getValue();
    }

    public static void setDoNotTrackStatus(boolean isDoNotTrack){
        PrefEditor.setValue(DravivanPrefs.doNotTrack, isDoNotTrack);
        // The setting is saved in every case. A privacy request is sent only when enabling it and
        // a context is available. Disabling sends nothing.
        if (isDoNotTrack) {
            // 上报隐私保护请求
            Context context = ContextProvider.getInstance().getContext();
            if(context == null){ return;}

            String privacyProtectUrl = CommonConstants.getPrivacyProtectUrl();
            RequestParams s2s = new RequestParams(privacyProtectUrl);
            NetworkRequest s2ResponseTracker = new NetworkRequest(context,s2s,new PrivacyProtectListener());
            Networking.getCampaginRequestQueue(context).add(s2ResponseTracker);
        }
    }

    public static boolean isDoNotTrackStatus(){
        return (boolean)DravivanPrefs.doNotTrack.getValue();
    }

    public static String getBiddingToken(String interfaceAppName,long biddingTimeout){
        return BiddingTokenProvider.getToken(interfaceAppName,biddingTimeout);
    }

    private static void testRequest(Context context){
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient(builder);
        Map<String,String> param = new HashMap<>();
        com.vallania.sdk.base.network.volley.toolbox.Volley.newRequestQueue(context,
                new com.vallania.sdk.base.network.volley.OkHttpStack(okHttpClient), QueueType.CAMPAGIN)
                .add(new com.vallania.sdk.base.network.volley.toolbox.h(new TestRequestListener(),
                        new TestRequestErrorListener()));
    }


    public static boolean canCollectPersonalInformation() {
        return isGDPRConsent() && !isDoNotTrackStatus();
    }
    /** 默认为InApp WebView, 除非App内去调用setBrowserAgent方法手动修改*/
    public static BrowserAgent getBrowserAgent() {
        return sBrowserAgent;
    }

    /**
     * This method is used by the sdk. It should not be called by the application. After having
     * called it, browser agent priority will be managed by the AdFlow component.
     *
     * @param browserAgent The new behavior for the browser agent.
     */
    public static void setBrowserAgentFromAdFlow(final VallaNiaAds.BrowserAgent browserAgent) {
        // Ignored after any client call to setBrowserAgent.
        if (!sIsBrowserAgentOverriddenByClient) {
            sBrowserAgent = browserAgent;
        }
    }

    /**
     * This method can be used to change the native browser agent behavior. This will override the
     * X-Browser-Agent headers provided by Adflow.
     *
     * @param browserAgent The new behavior for the browser agent.
     */
    public static void setBrowserAgent(final VallaNiaAds.BrowserAgent browserAgent) {
        sBrowserAgent = browserAgent;
        sIsBrowserAgentOverriddenByClient = true;
    }


}
