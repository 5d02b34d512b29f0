/*
 * Provides the static entry points an app uses to start the ad SDK and to set privacy flags. init
 * turns the public InitConfiguration into an internal SdkInitConfiguration, picks an application
 * context and relays the SDK's result to the caller's InitCallback. The version, bidding-token,
 * GDPR and browser-agent calls hand off to VallaNiaAds. setCoppa and the Context overload of
 * setDoNotTrackStatus do their own work. They first put a context into the shared AppContextHolder
 * if it has none, then write a normalized value straight into PreferenceStore.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.dravivan.sdk.InitConfiguration;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.SDKInitCallback;
import com.vallania.sdk.base.common.SdkInitConfiguration;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.authority.PrivacyAuthority;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceProperty;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * Static facade; most calls delegate to VallaNiaAds.
 */
public abstract class DravivanAds {

    /**
     * With no activity, init falls back to whatever context AppContextHolder already holds.
     */
    public static void init(InitConfiguration initConfiguration, final InitCallback callback) {
        init(null, initConfiguration,callback);
    }

    public static void init(Activity activity, InitConfiguration initConfiguration, final InitCallback callback) {
        // When an activity is given, only its application context is passed on, so the activity
        // itself is not handed to the SDK.
        Context application =  (activity == null
                ?  AppContextHolder.getInstance().getContext() : activity.getApplicationContext());
        // Copies five fields one-to-one from the public configuration. A null initConfiguration
        // throws NullPointerException at getAppKey before the SDK is called.
        SdkInitConfiguration initConfig = new SdkInitConfiguration.Builder()
                .appKey(initConfiguration.getAppKey())
                .logEnable(initConfiguration.isLogEnable())
                .logLevel(initConfiguration.getLogLevel())
                .localExtra(initConfiguration.getLocalExtra())
                .dynamicRes(initConfiguration.isDynamicRes())
                .build();
        // Each SDK result is passed through unchanged. The caller's callback must be non-null, or
        // the first result delivered throws NullPointerException.
        VallaNiaAds.initializeSdk(application, initConfig, new SDKInitCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(ComponentError error) {
                callback.onError(error);
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setStrResMode(boolean status) {
    }

    public static boolean isInit() {
        return VallaNiaAds.isSdkInitialized();
    }

    public static String getSDKVersion() {
        return VallaNiaAds.getSDKVersion();
    }

    public static String getSDKName() {
        // A fixed name, independent of VallaNiaAds.
        return "vallaNia";
    }

    /**
     * The placement id and eCPM value are passed through unchanged to VallaNiaAds.
     */
    public static String getBiddingToken(String placementId, long epcpm) {
        return VallaNiaAds.getBiddingToken(placementId, epcpm);
    }


    /**
     * Stores the COPPA flag; 1 turns it on, any other value turns it off.
     */
    public static void setCoppa(Context context, int coppaStatus) {
        // The returned instance is not kept; the call matters only for what getInstance itself
        // does.
        PrivacyAuthority.getInstance();
        // The holder is filled only when it is empty and a context was supplied, so an earlier
        // context is never replaced. It stores the application context rather than the caller's
        // context.
        if (AppContextHolder.getInstance().getContext() == null && context != null) {
            AppContextHolder holder = AppContextHolder.getInstance();
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                holder.context = applicationContext.getApplicationContext();
            }
        }
        PreferenceProperty coppaProperty = PreferenceKeys.COPPA;
        // The value is stored as an int and normalized to one of the two constants. For example, 1
        // stores COPPA_ON_VALUE (1), while 2 or -1 stores COPPA_OFF_VALUE (0).
        PreferenceStore.put(coppaProperty, coppaStatus == CommonConstants.COPPA_ON_VALUE ? CommonConstants.COPPA_ON_VALUE : CommonConstants.COPPA_OFF_VALUE);
    }

    public static void setGDPRConsent(boolean consent) {
        VallaNiaAds.setGDPRConsent(consent);
    }

    /**
     * Stores the do-not-track flag; 1 turns it on, any other value turns it off.
     */
    public static void setDoNotTrackStatus(Context context,int status) {
        // Same context seeding as setCoppa: the holder gets the application context only if it is
        // empty and a context was given.
        PrivacyAuthority.getInstance();
        if (AppContextHolder.getInstance().getContext() == null && context != null) {
            AppContextHolder holder = AppContextHolder.getInstance();
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                holder.context = applicationContext.getApplicationContext();
            }
        }
        PreferenceProperty doNotTrackProperty = PreferenceKeys.DO_NOT_TRACK;
        // Unlike COPPA, the flag is stored as a Boolean. Status 1 gives true; 0, 2 or any other
        // value gives false.
        Boolean doNotTrack = status == CommonConstants.DNT_ON_VALUE;
        PreferenceStore.put(doNotTrackProperty, doNotTrack);
    }

    public static boolean isGDPRConsent() {
        return VallaNiaAds.isGDPRConsent();
    }

    /**
     * This overload goes through VallaNiaAds instead of writing PreferenceStore here.
     */
    @Deprecated
    public static void setDoNotTrackStatus(boolean status) {
        VallaNiaAds.setDoNotTrackStatus(status);
    }

    public static boolean isDoNotTrackStatus() {
       return VallaNiaAds.isDoNotTrackStatus();
    }

    public static void setCustomData(Map<String, Object> customData) {
    }

    public static void release() {
    }

    public static void releasePid(String unitId) {
    }

    public static void setBrowserAgent(VallaNiaAds.BrowserAgent browserAgent) {
        VallaNiaAds.setBrowserAgent(browserAgent);
    }
}
