/*
 * Static entry point that copies the public init configuration into the underlying SDK's builder
 * and forwards status queries and privacy settings to VallaNiaAds and AuthorityManager. init
 * resolves a Context from the activity or from AppContextHolder, then passes the SDK's success or
 * error to an optional callback. The coppa and do-not-sell setters write the shared
 * AuthorityManager instance immediately and also queue a task on one executor queue. Their getters
 * read that in-memory value first and fall back to stored Prefs values when it is null.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.dravivan.sdk.InitConfiguration;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.SDKInitCallback;
import com.vallania.sdk.base.common.SdkInitConfiguration;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.AuthorityConfig;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.authority.CoppaTask;
import com.vallania.sdk.base.common.authority.DoNotSellTask;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.prefs.Prefs;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

@Keep
public abstract class DravivanAds {

    public static void init(InitConfiguration initConfiguration, InitCallback callback) {
        // With a null activity the context comes from AppContextHolder, which setCoppa can fill
        // beforehand.
        init((Activity) null, initConfiguration, callback);
    }

    public static void init(Activity activity, InitConfiguration initConfiguration, final InitCallback callback) {
        // The activity's application context is used, so the Activity itself is not handed to the
        // SDK.
        Context context = activity == null ? AppContextHolder.getInstance().getContext() : activity.getApplicationContext();

        // Each setting is copied one-to-one from initConfiguration, whose getters are called
        // directly, so initConfiguration must be non-null.
        VallaNiaAds.initializeSdk(context, (new SdkInitConfiguration.Builder())
                .appKey(initConfiguration.getAppKey())
                .logEnable(initConfiguration.isLogEnable())
                .logLevel(initConfiguration.getLogLevel())
                .localExtra(initConfiguration.getLocalExtra())
                .dynamicRes(initConfiguration.isDynamicRes())
                .setMuted(initConfiguration.isMuted())
                .build(), new SDKInitCallback() {
            @Override
            public void onSuccess() {
                // A null callback is allowed; in that case both outcomes are dropped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(ComponentError dravivanError) {
                if (callback != null) {
                    callback.onError(dravivanError);
                }
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setStrResMode(boolean arg) {
    }

    public static boolean isInit() {
        return VallaNiaAds.isSdkInitialized();
    }

    public static String getSDKVersion() {
        return VallaNiaAds.getSDKVersion();
    }

    public static String getSDKName() {
        // Returns a constant name regardless of whether the SDK is initialized.
        return "vallaNia";
    }

    public static String getBiddingToken(String placementId, long timeoutMillis) {
        return VallaNiaAds.getBiddingToken(placementId, timeoutMillis);
    }

    public static void setGDPRConsent(boolean allowed) {
        VallaNiaAds.setGDPRConsent(allowed);
    }

    public static void setCoppa(Context context, int coppa) {
        AuthorityConfig manager = AuthorityManager.getInstance();
        // Keep the application context if none has been set yet
        if (AppContextHolder.getInstance().getContext() == null && context != null) {
            AppContextHolder holder = AppContextHolder.getInstance();
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                holder.context = applicationContext.getApplicationContext();
            }
        }
        // Any input other than COPPA_ON_VALUE, such as an unexpected integer, is stored as
        // COPPA_OFF_VALUE, so coppa only ever holds one of the two constants.
        int coppaInt = CommonConstants.COPPA_OFF_VALUE;
        if (coppa == CommonConstants.COPPA_ON_VALUE){
            coppaInt = CommonConstants.COPPA_ON_VALUE;
        }
        // The in-memory value is set before the task is queued, so getCoppa reflects it at once,
        // even before the task runs.
        manager.coppa = coppaInt;
        // The task runs on the "vallania_init_prepose" executor queue, the same one setDoNotSell
        // uses.
        TaskExecutor.execute(new CoppaTask(coppaInt), "vallania_init_prepose");
    }

    @Deprecated
    public static void setDoNotTrackStatus(Context context, int status) {

    }

    @Deprecated
    public static void setDoNotTrackStatus(boolean status) {

    }

    @Deprecated
    public static boolean isDoNotTrackStatus() {
        return VallaNiaAds.isDoNotTrackStatus();
    }

    public static void setDoNotSell(boolean doNotSell) {
        AuthorityConfig manager = AuthorityManager.getInstance();
        // The setting is stored in memory before the task is queued, so getDoNotSell returns the
        // new value immediately.
        manager.doNotSell = doNotSell;
        TaskExecutor.execute(new DoNotSellTask(doNotSell), "vallania_init_prepose");
    }

    public static boolean getDoNotSell() {
        Boolean doNotSell = AuthorityManager.getInstance().doNotSell;
        // A null in-memory value means nothing has been set in this process, so the persisted
        // Prefs value is used instead.
        return doNotSell != null ? doNotSell : (Boolean) Prefs.doNotSell.get();
    }

    public static boolean getCoppa() {
        Integer coppaValue = AuthorityManager.getInstance().coppa;
        // Uses the same in-memory-then-Prefs fallback, and returns true only when the result
        // equals COPPA_ON_VALUE.
        int coppa = coppaValue != null ? coppaValue : ((Integer) Prefs.coppa.get()).intValue();
        return coppa == CommonConstants.COPPA_ON_VALUE;
    }


    public static boolean isGDPRConsent() {
        return VallaNiaAds.isGDPRConsent();
    }

    public static void setCustomData(Map<String, Object> customData) {
    }

    public static void release() {

    }

    public static void releasePid(String unitId) {
    }

    @Deprecated
    public static void setBrowserAgent(@NonNull VallaNiaAds.BrowserAgent browserAgent) {
        // The browser agent is forwarded unchanged to VallaNiaAds.
        VallaNiaAds.setBrowserAgent(browserAgent);
    }
}
