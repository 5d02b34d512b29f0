package com.dravivan.sdk.ad.reward;

import com.vallania.sdk.ads.rewardads.RewardVideoAdHandler;
import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanSDKManager;

import java.util.Map;

public class RewardAd {

    /**
     * Every public method looks its handler up here by ad unit id. A null result makes load and
     * show return silently and makes isReady report false.
     */
    private static RewardVideoAdHandler getLoadHandler(String adUnitId) {
        return DravivanSDKManager.createRewardVideoAd(AppContextHolder.getInstance().getContext(), adUnitId);
    }

    /**
     * It is used to check if a Rewarded Video Ad is ready to be shown.
     * Use this method to check whether only locationId is available
     *
     * @param loadPid The unique locationId of the ad to show.
     * @return Return true if the rewarded video ad is ready. Otherwise, return false
     */
    public static boolean isReady(String loadPid) {
        // A missing handler reports not ready instead of throwing.
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null || handler.controller == null) {
            return false;
        }
        return handler.controller.checkReady();
    }

    /**
     * It is used to load a Rewarded Video Ad
     *
     * @param options Map of custom parameters for ad loading
     * @param loadPid The unique locationId of the ad to load.
     */
    public static void loadAd(String loadPid, Map options) {
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null) {
            return;
        }
        // The handler's controller may be null. Loading is then skipped without raising an error.
        AdController controller = handler.controller;
        if (controller != null) {
            controller.load(options);
        }
    }

    /**
     * It is used to load a Rewarded Video Ad
     *
     * @param loadPid The unique locationId of the ad to load.
     */
    public static void loadAd(String loadPid) {
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null) {
            return;
        }
        // Passing null options keeps this overload on the same controller call as the map-taking
        // version.
        Map options = null;
        AdController controller = handler.controller;
        if (controller != null) {
            controller.load(options);
        }
    }

    /**
     * It is used to load a Rewarded Video Ad
     *
     * @param adm     Bid: The advertising object authorized by the publisher
     * @param options Map of custom parameters for ad loading
     * @param loadPid The unique locationId of the ad to load.
     */
    public static void loadAd(String loadPid, String adm, Map options) {
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null) {
            return;
        }
        AdController controller = handler.controller;
        if (controller != null) {
            controller.loadByBid(adm, options);
        }
    }

    /**
     * It is used to load a Rewarded Video Ad
     *
     * @param adm     Bid: The advertising object authorized by the publisher
     * @param loadPid The unique locationId of the ad to load.
     */
    public static void loadAd(String loadPid, String adm) {
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null) {
            return;
        }
        // This behaves like the map-taking bid overload with null options, so both reach the
        // two-argument load.
        Map options = null;
        AdController controller = handler.controller;
        if (controller != null) {
            controller.loadByBid(adm, options);
        }
    }

    /**
     * Get the price of the cached ad load. Always returns 0.
     *
     * @param loadPid The unique locationId of the ad to load.
     */
    public static float getCachedAdPrice(String loadPid) {
        return 0;
    }

    /**
     * Adds a test entry to the given extra data map.
     *
     * @param locationId The unique locationId of the ad to load.
     * @param extra      Map of extra data
     */
    public static void setLocalExtra(String locationId, Map<String, Object> extra) {
        extra.put("test", "testdata");
    }

    /**
     * Used to show a current ready ad.
     *
     * @param loadPid The unique locationId of the ad to show.
     */
    public static void showAd(String loadPid) {
        RewardVideoAdHandler handler = getLoadHandler(loadPid);
        if (handler == null) {
            return;
        }
        // Showing does nothing unless both the handler and the controller exist. Readiness is not
        // checked here.
        AdController controller = handler.controller;
        if (controller != null) {
            controller.show();
        }
    }

    /**
     * Releases the handler registered for this id through the SDK manager. The no-argument
     * overload below does nothing.
     */
    public static void destroy(String loadPid) {
        DravivanSDKManager.releaseRewardVideoHandler(loadPid);
    }


    /**
     * The method used to release resources has been deprecated.
     * Use the method {@link #destroy(String)} instead!
     */
    @Deprecated
    public static void destroy() {

    }
}
