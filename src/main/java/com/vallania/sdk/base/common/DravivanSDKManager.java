/*
 * Caches one ad handler per ad unit id, in separate maps for interstitial video and rewarded
 * video, each created lazily on first use. The create methods return the cached handler for a
 * known id or build and store a new one. The release methods remove ids and detach callbacks from
 * the removed handlers. All four methods are static synchronized, so they share the class lock and
 * never touch the maps at the same time.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.ads.rewardads.RewardVideoAdHandler;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.Map;

public class DravivanSDKManager {
    private static volatile Map<String, DravivanInterstitialVideoAd> interstitialVideoVideoHandlerMap;

    /**
     * A repeated id returns the existing handler and ignores the new Context; a handler stays
     * cached until it is released.
     */
    public static synchronized DravivanInterstitialVideoAd createInterstitialVideoAd(Context context, String mAdUnitId) {
        // Created on the first call, so the release methods must cope with a null map.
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

    public static synchronized void releaseInterstitialVideoHandler(String... mAdUnitIds){
        try {
            // Nothing happens when no map exists yet or the id array is null or empty; each null
            // or empty id is skipped.
            if (interstitialVideoVideoHandlerMap != null && mAdUnitIds != null && mAdUnitIds.length > 0) {
                for (String id : mAdUnitIds) {
                    if (!TextUtils.isEmpty(id)) {
                        DravivanInterstitialVideoAd adHandler = interstitialVideoVideoHandlerMap.get(id);
                        // Removed from the map first and then detached by passing null callbacks,
                        // so a later create for this id builds a fresh handler.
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

    private static volatile Map<String, RewardVideoAdHandler> rewardVideoHandlerMap;

    /**
     * One rewarded video handler per ad unit id, kept until released; an existing id returns the
     * cached handler and ignores the new context.
     */
    public static synchronized RewardVideoAdHandler createRewardVideoAd(Context context, String mAdUnitId) {
        if (rewardVideoHandlerMap == null) {
            rewardVideoHandlerMap = new HashMap<>();
        }
        RewardVideoAdHandler handler = rewardVideoHandlerMap.get(mAdUnitId);
        if (handler == null) {
            // The Context is used only here, when a new handler is built.
            handler = new RewardVideoAdHandler(context, mAdUnitId);
            rewardVideoHandlerMap.put(mAdUnitId, handler);
        }
        return handler;
    }

    /** Null or empty ids are skipped, and unknown ids do nothing; released handlers stop calling back. */
    public static synchronized void releaseRewardVideoHandler(String... mAdUnitIds) {
        try {
            if (rewardVideoHandlerMap != null && mAdUnitIds != null) {
                for (String id : mAdUnitIds) {
                    if (!TextUtils.isEmpty(id)) {
                        RewardVideoAdHandler handler = rewardVideoHandlerMap.remove(id);
                        // Both the handler and its controller may be null, and the callback is
                        // reset through the controller field.
                        if (handler != null && handler.controller != null) {
                            handler.controller.callback = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanSDKManager] releaseRewardVideoHandler Failed: ", e));
        }
    }
}
