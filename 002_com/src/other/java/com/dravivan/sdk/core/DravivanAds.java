/*
 * Forwards SDK-wide setup and privacy settings to VallaNiaAds through static methods. init copies
 * the InitConfiguration into an SdkInitConfiguration and relays the outcome to the caller's
 * InitCallback. Privacy, bidding and version queries call the matching VallaNiaAds methods.
 */
package com.dravivan.sdk.core;

import android.app.Activity;

import com.dravivan.sdk.InitConfiguration;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.SDKInitCallback;
import com.vallania.sdk.base.common.SdkInitConfiguration;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.executor.IoExecutor;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * Static facade over VallaNiaAds.
 */
public abstract class DravivanAds {

    public static void init(
            InitConfiguration configuration,
            final InitCallback callback
    ) {
        // Passing a null Activity makes the full init fall back to the context already held by
        // ContextProvider.
        init(null, configuration, callback);
    }

    public static void init(
            Activity context,
            InitConfiguration configuration,
            final InitCallback callback) {
        // An Activity is reduced to its application context before reaching the SDK. configuration
        // is read and callback is invoked without null checks, so both must be non-null.
        VallaNiaAds.initializeSdk(
                context == null
                        ? ContextProvider.getInstance().getContext()
                        : context.getApplicationContext(),
                new SdkInitConfiguration.Builder()
                        .appKey(configuration.getAppKey())
                        .logEnable(configuration.isLogEnable())
                        .logLevel(configuration.getLogLevel())
                        .localExtra(configuration.getLocalExtra())
                        .dynamicRes(configuration.isDynamicRes())
                        .build(),
                new SDKInitCallback() {
                    @Override
                    public void onSuccess() {
                        // Success and failure are relayed unchanged; the ComponentError from
                        // VallaNiaAds reaches InitCallback as is.
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(ComponentError ad){
                        callback.onError(ad);
                    }
                });
    }


    public static void onResume(Activity context) {
    }

    public static void onPause(Activity context) {
    }


    public static void setStrResMode(boolean mode) {

    }

    public static boolean isInit() {
        return VallaNiaAds.isSdkInitialized();
    }

    public static String getSDKVersion() {
        return VallaNiaAds.getSDKVersion();
    }

    public static String getSDKName() {
        // The name is a fixed string, whereas the version comes from VallaNiaAds.
        return "vallaNia";
    }

    public static String getBiddingToken(String placementId, long timeout) {

        // The placement id and timeout pass through unchanged; the token and the timeout's unit
        // are decided by VallaNiaAds.
        return VallaNiaAds.getBiddingToken(placementId, timeout);
    }

    public static void setGDPRConsent(boolean isGDPR) {
        VallaNiaAds.setGDPRConsent(isGDPR);
    }

    public static boolean isGDPRConsent() {

        return VallaNiaAds.isGDPRConsent();
    }

    public static void setDoNotTrackStatus(final boolean value) {
        // The flag is final so the Runnable can capture it; the setter runs as a task given to
        // IoExecutor rather than directly in this method.
        IoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                VallaNiaAds.setDoNotTrackStatus(value);
            }
        });
    }

    public static boolean isDoNotTrackStatus() {
        return VallaNiaAds.isDoNotTrackStatus();
    }

    public static void setCustomData(Map<String, Object> customData) {
    }

    public static void release() {

    }

    public static void releasePid(String placementId) {

    }


    public static void setBrowserAgent(VallaNiaAds.BrowserAgent agent) {

        VallaNiaAds.setBrowserAgent(agent);
    }
}
