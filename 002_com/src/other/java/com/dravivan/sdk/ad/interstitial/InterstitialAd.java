/*
 * Exposes interstitial ads as static calls keyed by placement id. Each call resolves a
 * DravivanInterstitialVideoAd through getLoadHandler and forwards to it. Callers normally set a
 * listener, load (plainly or with a bid token, optionally with an extra map), check isReady, then
 * show, and finally destroy to release the handler. Every call returns silently when no handler
 * can be obtained, so the listener hears nothing in that case. setAdListener translates the
 * handler's AdCallbacks into InterstitialAdListener events, firing both a unit-id overload and a
 * DravivanIds overload for each event.
 */
package com.dravivan.sdk.ad.interstitial;

import com.dravivan.sdk.ad.utils.error.Error;
import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.callbacks.AdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

/**
 * Interstitial ad entry point
 */
public class InterstitialAd {

    /**
     * Asks DravivanSDKManager for this placement's handler, using the context held by
     * ContextProvider; each public method calls this anew instead of keeping a reference.
     */
    private static DravivanInterstitialVideoAd getLoadHandler(String placementId){
        return DravivanSDKManager.createInterstitialVideoAd(ContextProvider.getInstance().getContext(), placementId);
    }

    public static boolean isReady(String placementId) {

        // Calls getLoadHandler twice, once for the null test and once for isReady; a null handler
        // counts as not ready.
        return getLoadHandler(placementId) == null ? false : getLoadHandler(placementId).isReady();
    }

    public static void loadAd(String placementId, Map karaTag){
        DravivanInterstitialVideoAd load = null;
        if ((load = getLoadHandler(placementId)) == null) {
            return;
        }
        // The map becomes the load's local extras; the two-argument overload below passes null
        // instead.
        load.load(karaTag);
    }

    public static void loadAd(String placementId){
        DravivanInterstitialVideoAd load = null;
        if ((load = getLoadHandler(placementId)) == null) {
            return;
        }
        load.load(null);
    }

    /**
     * Loads an ad using a bid token
     */
    public static void loadAd(String placementId,String bidToken,Map karaTag){
        DravivanInterstitialVideoAd load = null;
        if ((load = getLoadHandler(placementId)) == null) {
            return;
        }
        // Uses the handler's bid path, which itself rejects a null or empty bid token with a load
        // error instead of checking it here.
        load.loadByBid(bidToken,karaTag);
    }

    /**
     * Loads an ad using a bid token
     */
    public static void loadAd(String placementId,String bidToken){
        DravivanInterstitialVideoAd load = null;
        if ((load = getLoadHandler(placementId)) == null) {
            return;
        }
        load.loadByBid(bidToken,null);
    }


    /**
     * Always returns 0.
     */
    public static float getCachedAdPrice(String placementId) {

        return 0f;
    }

    public static void setLocalExtra(String placementId, Map<String, Object> localExtra) {
        localExtra.put("test","testdata");
    }

    public static void showAd(String placementId) {
        DravivanInterstitialVideoAd show = null;
        if ((show = getLoadHandler(placementId)) == null) {
            return;
        }
        // The empty reason is not forwarded by DravivanInterstitialVideoAd.show, which only calls
        // the controller's showAd.
        show.show("");
    }


    /**
     * Set full screen ad callback
     */
    public static void setAdListener(String placementId, final InterstitialAdListener listener) {
        DravivanInterstitialVideoAd dravivanVideoAd = getLoadHandler(placementId);
        if (dravivanVideoAd == null) {
            return;
        }
        // Replaces whatever callbacks the handler held; a null listener still installs this
        // adapter, which then ignores every event.
        dravivanVideoAd.setAdCallbacks(new AdCallbacks() {
            @Override
            public void onAdStart(DravivanIds ids) {
                if (listener != null) {
                    listener.onAdStart(ids.getUnitId());
                    listener.onAdStart(ids);
                }
            }

            @Override
            public void onAdComplete(DravivanIds ids) {
                // A completed load is reported to the listener as a load success.
                if (listener != null) {
                    listener.onAdLoadSuccess(ids.getUnitId());
                    listener.onAdLoadSuccess(ids);
                }
            }

            @Override
            public void onAdError(DravivanIds ids, ComponentError error) {
                if (listener != null) {
                    // The unit-id overload gets the code and message copied into an Error, while
                    // the DravivanIds overload receives the original ComponentError.
                    listener.onAdLoadFailed(ids.getUnitId(), new Error(error.getErrorCode(), error.getMessage()));
                    listener.onAdLoadFailed(ids, error);
                }
            }

            @Override
            public void onAdSkip(DravivanIds ids) {
                if (listener != null) {
                    listener.onAdSkip(ids.getUnitId());
                    listener.onAdSkip(ids);
                }
            }

            @Override
            public void onAdClick(DravivanIds ids) {
                if (listener != null) {
                    listener.onAdClicked(ids.getUnitId());
                    listener.onAdClicked(ids);
                }
            }

            @Override
            public void onAdShow(DravivanIds ids) {
                // onAdShow maps to onAdDisplayed; onShowError below maps to onAdDisplayFailed with
                // the same two-form error handling as load failures.
                if (listener != null) {
                    listener.onAdDisplayed(ids.getUnitId());
                    listener.onAdDisplayed(ids);
                }
            }

            @Override
            public void onEndCardShow(DravivanIds ids) {
                if (listener != null) {
                    listener.onEndCardShow(ids.getUnitId());
                    listener.onEndCardShow(ids);
                }
            }

            @Override
            public void onAdClose(DravivanIds ids) {
                if (listener != null) {
                    listener.onAdClosed(ids.getUnitId());
                    listener.onAdClosed(ids);
                }
            }

            @Override
            public void onShowError(DravivanIds ids, ComponentError error) {
                if (listener != null) {
                    listener.onAdDisplayFailed(ids.getUnitId(), new Error(error.getErrorCode(), error.getMessage()));
                    listener.onAdDisplayFailed(ids, error);
                }
            }
        });

    }

    public static void destroy(String placmentId){
        // Releases the handler through DravivanSDKManager, so a later call for this placement goes
        // through getLoadHandler again.
        DravivanSDKManager.releaseInterstitialVideoHandler(placmentId);
    }

    @Deprecated
    public static void destroy() {
    }

}
