/*
 * Static facade for interstitial video ads that forwards each placement-id call directly to a
 * DravivanInterstitialVideoAd from DravivanSDKManager. A null handler turns each method into a
 * no-op or a false result. Loads come in two families, load with an optional extras map and
 * loadByBid with an adm payload, each with and without the map. setAdListener registers, through
 * the handler's setAdCallbacks, a VideoAdCallback that turns SDK events into
 * InterstitialAdListener calls. Unlike the rewarded facade, there is no controller layer and no
 * null guards on event arguments.
 */
package com.dravivan.sdk.ad.interstitial;

import com.vallania.sdk.ads.interstitialads.DravivanInterstitialVideoAd;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.callbacks.VideoAdCallback;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public class InterstitialAd {
    /**
     * Called on every public method invocation with the AppContextHolder context; no handler is
     * cached in this class.
     */
    private static DravivanInterstitialVideoAd getLoadHandler(String placementId) {
        return DravivanSDKManager.createInterstitialVideoAd(AppContextHolder.getInstance().getContext(), placementId);
    }



    /**
     * Determine whether an ad is ready for the placement
     */
    public static boolean isReady(String placementId) {
        // Returns false when the manager yields no handler; otherwise the readiness answer comes
        // from the handler's isReady.
        if (getLoadHandler(placementId) == null) {
            return false;
        }
        return getLoadHandler(placementId).isReady();
    }

    /**
     * Load ad
     */
    public static void loadAd(String placementId, Map map) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        // The caller's map is forwarded unchanged; the single-argument overload below passes null
        // instead.
        handler.load(map);
    }
    public static void loadAd(String placementId) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        handler.load(null);
    }
    public static void loadAd(String placementId, String adm) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        // Bid loads pass the adm payload to loadByBid, with null extras here and the caller's map
        // in the next overload.
        handler.loadByBid(adm, null);
    }
    public static void loadAd(String placementId, String adm, Map map) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        handler.loadByBid(adm, map);
    }

    /**
     * Gets the cache price of a promotion space
     */
    public static float getCachedAdPrice(String placementId) {
        // Constant 0 for every placement, unlike the rewarded facade's -1; no handler is
        // consulted.
        return 0f;
    }

    /**
     * set local extra data
     */
    public static void setLocalExtra(String placementId, Map<String, Object> extra) {
        extra.put("test","testdata");
    }

    /**
     * show ad
     */
    public static void showAd(String placementId) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }
        // A missing handler returns without notifying the listener of a show failure.
        handler.show("");
    }

    /**
     * Video callback
     */
    public static void setAdListener(String placementId, InterstitialAdListener listener) {
        DravivanInterstitialVideoAd handler = getLoadHandler(placementId);
        if (handler == null) {
            return;
        }


        // Each SDK event goes first to the deprecated String overload with the unit id, then to
        // the DravivanIds overload. Both calls share one try, so if the first throws, the second is
        // skipped. Any Throwable is swallowed and never reaches the SDK, including a
        // NullPointerException from a null ids or error argument.
        handler.setAdCallbacks(new VideoAdCallback() {

            // Start is forwarded to both onAdStart overloads, whereas the rewarded adapter ignores
            // start events.
            public void onAdStart(DravivanIds dravivanIds) {
                try {
                    if (listener != null) {
                        listener.onAdStart(dravivanIds.getUnitId());
                        listener.onAdStart(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onAdComplete(DravivanIds dravivanIds) {
                try {

                    if (listener != null) {
                        // The SDK's completion event is reported to the listener as a load
                        // success.
                        listener.onAdLoadSuccess(dravivanIds.getUnitId());
                        listener.onAdLoadSuccess(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onAdError(DravivanIds dravivanIds, ComponentError error) {
                try {

                    if (listener != null) {
                        // The String overload receives a new Error made from the ComponentError's
                        // code and message; the DravivanIds overload gets the ComponentError
                        // itself.
                        listener.onAdLoadFailed(dravivanIds.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(),error.getMessage()));
                        listener.onAdLoadFailed(dravivanIds,error);
                    }
                } catch (Throwable ignore) {
                }
            }

            // InterstitialAdListener has no video-completion callback, so nothing is forwarded for
            // this event.
            @Override
            public void onVideoComplete(DravivanIds dravivanIds) {
                //do nothing
            }

            @Override
            public void onAdSkip(DravivanIds dravivanIds) {
                try {

                    if (listener != null) {
                        listener.onAdSkip(dravivanIds.getUnitId());
                        listener.onAdSkip(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onAdClick(DravivanIds dravivanIds) {
                try {

                    if (listener != null) {
                        listener.onAdClicked(dravivanIds.getUnitId());
                        listener.onAdClicked(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onAdShow(DravivanIds dravivanIds) {
                try {
                    if (listener != null) {
                        // Show maps only to onAdDisplayed; start reaches the listener solely
                        // through onAdStart.
                        listener.onAdDisplayed(dravivanIds.getUnitId());
                        listener.onAdDisplayed(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onEndCardShow(DravivanIds dravivanIds) {
                try {
                    if (listener != null) {
                        // The end card is delivered on both overloads here, while the rewarded
                        // adapter fires only the DravivanIds form.
                        listener.onEndCardShow(dravivanIds.getUnitId());
                        listener.onEndCardShow(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onAdClose(DravivanIds dravivanIds) {
                try {
                    if (listener != null) {
                        listener.onAdClosed(dravivanIds.getUnitId());
                        listener.onAdClosed(dravivanIds);
                    }
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onShowError(DravivanIds dravivanIds, ComponentError error) {
                try {

                    if (listener != null) {
                        // Same Error conversion as in onAdError, applied here to display failures.
                        listener.onAdDisplayFailed(dravivanIds.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(),error.getMessage()));
                        listener.onAdDisplayFailed(dravivanIds,error);
                    }
                } catch (Throwable ignore) {
                }
            }
        });
    }

    /**
     * release place
     */
    public static void destroy(String placementId){
        // Release is delegated by placement id without first resolving a handler.
        DravivanSDKManager.releaseInterstitialVideoHandler(placementId);
    }

    /**
     * Does nothing; releasing a placement requires destroy(String).
     */
    @Deprecated
    public static void destroy(){
    }
}
