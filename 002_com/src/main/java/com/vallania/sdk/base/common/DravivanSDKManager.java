package com.vallania.sdk.base.common;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one interstitial video ad per ad unit id until it is released. All access is synchronized
 * on the class.
 */
public class DravivanSDKManager {
    private static volatile Map<String, DravivanInterstitialVideoAd> interstitialVideoVideoHandlerMap;

    /**
     * An existing id returns the cached instance and ignores the new context. The map is created
     * on first use.
     */
    public static synchronized DravivanInterstitialVideoAd createInterstitialVideoAd(Context context, String mAdUnitId) {
        if (interstitialVideoVideoHandlerMap == null) {
            interstitialVideoVideoHandlerMap = new HashMap<>();
        }
        DravivanInterstitialVideoAd interstitialVideoVideoHandler;
        if(interstitialVideoVideoHandlerMap.containsKey(mAdUnitId)){
            interstitialVideoVideoHandler = interstitialVideoVideoHandlerMap.get(mAdUnitId);
        }else {
            interstitialVideoVideoHandler = new DravivanInterstitialVideoAd(context, mAdUnitId);
            interstitialVideoVideoHandlerMap.put(mAdUnitId, interstitialVideoVideoHandler);
        }
        return interstitialVideoVideoHandler;
    }

    /**
     * Null or empty ids are skipped, and unknown ids do nothing. Callbacks are cleared on release,
     * so a released ad stops reporting to its old listener.
     */
    public static synchronized void releaseInterstitialVideoHandler(String... mAdUnitIds){
        try {
            if (interstitialVideoVideoHandlerMap != null && mAdUnitIds != null && mAdUnitIds.length > 0) {
                for (String id : mAdUnitIds) {
                    if (!TextUtils.isEmpty(id)) {
                        DravivanInterstitialVideoAd adHandler = interstitialVideoVideoHandlerMap.get(id);
                        interstitialVideoVideoHandlerMap.remove(id);
                        if(adHandler != null){
                            adHandler.setAdCallbacks(null);
                        }
                    }
                }
            }
        } catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanSDKManager] releaseInterstitialVideoHandler Failed: ", e));
        }
    }



}
