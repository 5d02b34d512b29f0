/*
 * Static facade that sends each rewarded-video call, keyed by placement id, to a RewardAdHandler
 * obtained from DravivanSDKManager and then to that handler's controller. Loading, readiness
 * checks and showing are all forwarded to the controller. Each method quietly returns, or reports
 * false, when either the handler or its controller is null. setAdListener turns the SDK's
 * AdRewardCallback events into RewardedVideoListener calls and stores that adapter in the
 * controller's listener field, so registering a listener only works if a controller exists at that
 * moment. destroy(String) hands the placement back to the manager for release.
 */
package com.dravivan.sdk.ad.video;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.ads.rewardads.RewardAdHandler;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.callbacks.AdRewardCallback;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public final class RewardedVideoAd {

    /**
     * Every public method calls this afresh, passing the application context held by
     * AppContextHolder. Nothing is kept in this class between calls, so the manager alone decides
     * whether the same handler comes back for a placement id.
     */
    private static RewardAdHandler getLoadHandler(String placementId) {
        return DravivanSDKManager.createRewardVideoAd(AppContextHolder.getInstance().getContext(), placementId);
    }



    /**
     * Determine whether an ad is ready for the placement
     */
    public static boolean isReady(String placementId) {
        // A missing handler or controller yields false, so callers can poll before any load has
        // produced something.
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null || handler.controller == null) {
            return false;
        }
        return handler.controller.checkReady();
    }

    /**
     * Gets the cache price of a promotion space
     */
    public static float getCachedAdPrice(String placementId) {
        // Constant -1 for every placement; no handler is looked up.
        return -1f;
    }

    /**
     * Load ad
     */
    public static void loadAd(String placementId) {
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        if (handler.controller!=null){
            // With no extras supplied, null is passed as the extras map.
            handler.controller.loadAdWithExtras(null);
        }
    }

    /**
     * Load ad
     */
    public static void loadAd(String placementId, Map map) {
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        if (handler.controller!=null){
            handler.controller.loadAdWithExtras(map);
        }
    }


    /**
     * Bid-response loads go through loadByBid with the adm payload. This two-argument form passes
     * null for extras, and the three-argument form below forwards the caller's map.
     */
    public static void loadAd(String placementId, String adm) {
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        if (handler.controller!=null){
            handler.controller.loadByBid(adm,null);
        }
    }

    public static void loadAd(String placementId, String adm, Map map) {
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        if (handler.controller!=null){
            handler.controller.loadByBid(adm,map);
        }
    }




    /**
     * set local extra data
     */
    public static void setLocalExtra(String placementId, Map<String, Object> map) {

    }

    /**
     * show ad
     */
    public static void showAd(String placementId) {
        // As with the load methods, a missing handler or controller makes this a silent no-op, and
        // the listener gets no show-error callback.
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        if (handler.controller!=null){
            handler.controller.show();
        }
    }

    /**
     * Video callback
     */
    public static void setAdListener(String placementId, RewardedVideoListener listener) {
        // If no handler is returned here, the listener is never installed and nothing reports
        // that.
        RewardAdHandler handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        // An event is dropped when ids is null; the two error events are also dropped when error
        // is null. Otherwise the String overload runs before the DravivanIds overload inside one
        // try. Only Exception is caught, so an Error thrown by the listener propagates back to the
        // SDK caller.
        AdRewardCallback adRewardCallback = new AdRewardCallback() {
            // Start events produce no listener call; onRewardedVideoAdStarted(DravivanIds) is
            // fired from onAdShow instead.
            public void onAdStart(DravivanIds dravivanIds) {

            }

            @Override
            public void onAdComplete(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        // The SDK's completion event is what this adapter reports to the listener
                        // as a successful load.
                        listener.onRewardedVideoAdLoadSuccess(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdLoadSuccess(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }

            }

            @Override
            public void onAdError(DravivanIds dravivanIds, ComponentError error) {
                if (dravivanIds == null||error==null) {
                    return;
                }
                try {

                    if (listener != null) {
                        // The String overload gets a new Error built from the ComponentError's
                        // code and message, while the DravivanIds overload receives the original
                        // ComponentError object.
                        listener.onRewardedVideoAdLoadFailed(dravivanIds.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(),error.getMessage()));
                        listener.onRewardedVideoAdLoadFailed(dravivanIds,error);
                    }
                } catch (Exception ignore) {
                }

            }

            @Override
            public void onAdSkip(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {
                    if (listener != null) {
                        listener.onRewardedAdSkip(dravivanIds.getUnitId());
                        listener.onRewardedAdSkip(dravivanIds);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onAdClick(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        listener.onRewardedVideoAdClicked(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdClicked(dravivanIds);
                    }
                } catch (Exception ignore) {
                }

            }

            @Override
            public void onAdShow(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        // One show event yields three calls in this order: showed by unit id,
                        // showed by ids, then started by ids. The String form of
                        // onRewardedVideoAdStarted is never called.
                        listener.onRewardedVideoAdShowed(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdShowed(dravivanIds);
                        listener.onRewardedVideoAdStarted(dravivanIds);
                    }
                } catch (Exception ignore) {
                }

            }

            @Override
            public void onVideoComplete(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        listener.onRewardedVideoAdCompleted(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdCompleted(dravivanIds);
                    }
                } catch (Exception ignore) {
                }
            }

            // The end card has only the DravivanIds overload; no String callback is fired.
            @Override
            public void onEndCardShow(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        listener.onRewardedEndCardShow(dravivanIds);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onAdReward(DravivanIds dravivanIds, DravivanRewardInfo rewardInfo) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        // rewardInfo is not null-checked and is passed through as received, so if
                        // the SDK supplies null, the DravivanIds overload receives null.
                        listener.onRewardedVideoAdRewarded(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdRewarded(dravivanIds,rewardInfo);
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onAdClose(DravivanIds dravivanIds) {
                if (dravivanIds == null) {
                    return;
                }
                try {

                    if (listener != null) {
                        listener.onRewardedVideoAdClosed(dravivanIds.getUnitId());
                        listener.onRewardedVideoAdClosed(dravivanIds);
                    }
                } catch (Exception ignore) {
                }
            }
            @Override
            public void onShowError(DravivanIds dravivanIds, ComponentError error) {
                if (dravivanIds == null||error==null) {
                    return;
                }
                try {

                    if (listener != null) {
                        // Same conversion as in onAdError, applied here to show failures.
                        listener.onRewardedVideoAdShowFailed(dravivanIds.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(),error.getMessage()));
                        listener.onRewardedVideoAdShowFailed(dravivanIds,error);                    }
                } catch (Exception ignore) {
                }
            }
        };
        if (handler.controller!=null){
            // This is a plain field assignment, so each setAdListener call replaces the adapter
            // from the previous call on this controller. With a null controller, the adapter built
            // above is discarded.
            handler.controller.listener = adRewardCallback;
        }
    }


    /**
     * release place
     */
    public static void destroy(String placementId){
        // Release is delegated to the manager by placement id without first looking up a handler.
        // Later calls on the same id go back through createRewardVideoAd.
        DravivanSDKManager.releaseRewardVideoHandler(placementId);
    }

    /**
     * Does nothing; only destroy(String) releases a placement.
     */
    @Deprecated
    public static void destroy(){

    }




}
