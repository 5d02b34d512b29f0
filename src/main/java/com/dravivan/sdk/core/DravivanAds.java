/*
 * Static entry point that passes SDK calls on to VallaNiaAds. init copies the fields of an
 * InitConfiguration into an SdkInitConfiguration, picks an application context and relays the init
 * result to the caller's callback. The COPPA and do-not-sell setters write to AuthorityManager in
 * memory at once and persist the value through a task on the light thread pool. Their getters read
 * memory first and fall back to preferences. The lifecycle, release and custom-data methods do
 * nothing.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.dravivan.sdk.InitConfiguration;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.SDKInitCallback;
import com.vallania.sdk.base.common.SdkInitConfiguration;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.authority.AuthorityState;
import com.vallania.sdk.base.common.authority.SavePrefBooleanTask;
import com.vallania.sdk.base.common.authority.SavePrefIntTask;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

@Keep
public abstract class DravivanAds {
    /**
     * Initialize SDK .
     *
     * @param configuration Initialization settings parameters
     * @param callback     Initialize the result callback
     */
    public static void init(InitConfiguration configuration, InitCallback callback) {
        // A null activity makes the overload below take its context from AppContextHolder.
        init(null, configuration, callback);
    }

    /**
     * Initialize SDK.
     *
     * @param activity      activity
     * @param configuration Initialization settings parameters
     * @param callback      Initialize the result callback
     */
    public static void init(Activity activity, InitConfiguration configuration, final InitCallback callback) {
        // configuration must be non-null, because every builder value is read from it.
        SdkInitConfiguration.Builder builder = new SdkInitConfiguration
                .Builder()
                .appKey(configuration.getAppKey())
                .logEnable(configuration.isLogEnable())
                .logLevel(configuration.getLogLevel())
                .localExtra(configuration.getLocalExtra())
                .dynamicRes(configuration.isDynamicRes())
                .setMuted(configuration.isMuted())
                ;

        Context applicationContext;
        // Without an activity, this relies on whatever app context AppContextHolder already holds,
        // for example one stored earlier by setCoppa.
        if (activity == null) {
            applicationContext = AppContextHolder.getInstance().getAppContext();
        } else {
            applicationContext = activity.getApplicationContext();
        }

        VallaNiaAds.initializeSdk(
                applicationContext,
                builder.build(),
                new SDKInitCallback() {
                    @Override
                    public void onSuccess() {
                        // callback may be null, in which case the result is dropped; the same
                        // applies to onError below.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(ComponentError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }
        );
    }

    public static void onResume(Activity activity) {
        // no-op
    }

    public static void onPause(Activity activity) {
        // no-op
    }

    public static void release() {
        // no-op
    }

    public static void releasePid(String pid) {
        // no-op
    }

    public static void setStrResMode(boolean enable) {
        // no-op
    }

    /**
     * Whether the initialization success
     *
     * @return true if the SDK is initialized
     */
    public static boolean isInit() {
        return VallaNiaAds.isSdkInitialized();
    }

    public static void setCustomData(Map<String, Object> maps) {
        // no-op
    }

    public static String getSDKVersion() {
        return VallaNiaAds.getSDKVersion();
    }

    public static String getSDKName() {
        return "vallaNia";
    }


    /**
     * getAuction request parameters
     * <p>
     * will return a value of bid
     *
     * @param placementId advertising placement_id
     * @param timeOutMs timeout time
     * @return bidToken
     */
    public static String getBiddingToken(String placementId, long timeOutMs) {
        // The returned token is the one that BannerAd.loadAd(String) accepts.
        return VallaNiaAds.getBiddingToken(placementId, timeOutMs);
    }

    /**
     * Set GDPR consent status.
     *
     * @param isSetCoppa GDPR consent status
     */
    public static void setGDPRConsent(boolean isSetCoppa) {
        VallaNiaAds.setGDPRConsent(isSetCoppa);
    }

    public static void setCoppa(Context context, int value) {
        AuthorityState state = AuthorityManager.getInstance();
        // Remember the application context if none is stored yet
        if (AppContextHolder.getInstance().getAppContext() == null && context != null) {
            AppContextHolder holder = AppContextHolder.getInstance();
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                holder.appContext = applicationContext.getApplicationContext();
            }
        }
        // Normalizes the input: any value other than COPPA_ON_VALUE is stored as COPPA_OFF_VALUE,
        // so this setter only ever saves one of the two constants.
        int coppaStatus = value == CommonConstants.COPPA_ON_VALUE ? CommonConstants.COPPA_ON_VALUE : CommonConstants.COPPA_OFF_VALUE;
        // The in-memory value is set before the preference write is queued, so getCoppa sees it
        // even if the write task has not run yet.
        state.coppaStatus = coppaStatus;
        ThreadPoolManager.executeLight(new SavePrefIntTask(coppaStatus), "vallania_init_prepose");
    }

    public static boolean isGDPRConsent() {
        return VallaNiaAds.isGDPRConsent();
    }

    /**
     * Has no effect, but isDoNotTrackStatus() still reads from VallaNiaAds.
     */
    @Deprecated
    public static void setDoNotTrackStatus(boolean status) {
    }

    @Deprecated
    public static boolean isDoNotTrackStatus() {
        return VallaNiaAds.isDoNotTrackStatus();
    }

    @Deprecated
    public static void setDoNotTrackStatus(Context context, int status) {
    }

    public static void setDoNotSell(boolean sell) {
        // Set in memory first for the same reason as in setCoppa, then persisted on the light
        // pool.
        AuthorityManager.getInstance().doNotSell = sell;
        ThreadPoolManager.executeLight(new SavePrefBooleanTask(sell), "vallania_init_prepose");
    }

    public static boolean getDoNotSell() {
        Boolean cache = AuthorityManager.getInstance().doNotSell;
        // A null cache means no value has been set in memory in this process, so the stored
        // preference is read instead.
        if (cache != null) {
            return cache;
        }
        return (boolean) PrefKeys.doNotSell.get();
    }

    public static boolean getCoppa() {
        Integer cache = AuthorityManager.getInstance().coppaStatus;
        // Memory wins over preferences; only COPPA_ON_VALUE counts as true, so any other stored
        // value reads as false.
        int coppaStatus = cache != null ? cache : (int)PrefKeys.coppaStatus.get();
        return coppaStatus == CommonConstants.COPPA_ON_VALUE;
    }

    @Deprecated
    public static void setBrowserAgent(@NonNull VallaNiaAds.BrowserAgent agent) {
        VallaNiaAds.setBrowserAgent(agent);
    }

}
