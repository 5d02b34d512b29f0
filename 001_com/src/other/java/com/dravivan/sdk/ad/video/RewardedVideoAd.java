/*
 * Static facade over the reward-video SDK. Each call resolves a RewardVideoHandler for a unit id
 * through DravivanSDKManager, using the application context from AppContextHolder, and forwards
 * the work to that handler's controller. Readiness checks, loads, shows and listener wiring all do
 * nothing when the id is empty, the handler is null or its controller is null. setAdListener
 * installs an adapter as the controller's callback, so a listener set after loadAd only sees
 * events raised after that assignment. destroy releases the handler through the manager by unit
 * id.
 */
package com.dravivan.sdk.ad.video;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.ads.rewardads.RewardVideoHandler;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdEventListener;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public final class RewardedVideoAd {
    /**
     * No handler is cached in this class, so each public call resolves it again from the manager
     * for the given unit id; the result may be null, and every caller checks for that.
     */
    private static RewardVideoHandler getLoadHandler(@NonNull final String unitId) {
        return DravivanSDKManager.createRewardVideoAd(
                AppContextHolder.getInstance().getContext(), unitId);
    }

    @Deprecated
    public static boolean isReady(@NonNull String unitId) {
        // The deprecated overload wraps the string in a fresh DravivanIds that carries only the
        // unit id, then defers to the ids-based check.
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        return isReady(ids);
    }

    public static boolean isReady(DravivanIds dravivanIds) {
        // A null ids object or an empty unit id returns false before any handler lookup.
        if (dravivanIds == null || TextUtils.isEmpty(dravivanIds.getUnitId())) return false;
        RewardVideoHandler rewardVideoHandler = getLoadHandler(dravivanIds.getUnitId());
        if (rewardVideoHandler == null) return false;
        // The short-circuit avoids calling isReady on a null controller, and readiness is asked
        // with the full ids rather than the unit id alone.
        return rewardVideoHandler.controller != null && rewardVideoHandler.controller.isReady(dravivanIds);
    }

    public static float getCachedAdPrice(String unitId) {
        // Returns -1 for every unitId; no handler or cache is consulted.
        return -1f;
    }

    public static void loadAd(@NonNull String unitId) {
        RewardVideoHandler rewardVideoHandler = getLoadHandler(unitId);
        if (rewardVideoHandler == null) return ;
        if (rewardVideoHandler.controller != null) {
            // Null extras send this overload down the same controller load path as the Map
            // overload, with no extra parameters.
            rewardVideoHandler.controller.load(null);
        }
    }

    public static void loadAd(@NonNull String unitId, Map extra) {
        RewardVideoHandler rewardVideoHandler = getLoadHandler(unitId);
        if (rewardVideoHandler == null) return;
        if (rewardVideoHandler.controller != null) {
            rewardVideoHandler.controller.load(extra);
        }
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bidToken) {
        // Delegates with null extras, so the bid-token flow runs without extra parameters.
        loadAd(unitId, bidToken, null);
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bidToken, Map extra) {
        RewardVideoHandler rewardVideoHandler = getLoadHandler(unitId);
        if (rewardVideoHandler == null) return;
        if (rewardVideoHandler.controller != null) {
            // devCall is set on the controller before any load step, and nothing in this method
            // resets it afterwards.
            rewardVideoHandler.controller.devCall = true;
            try {
                // The load event is tracked with the extras before the canLoad check, so it is
                // recorded even when no load follows.
                rewardVideoHandler.controller.trackLoadEvent(extra);
                // The bid-token load runs only when canLoad(bidToken, true) returns false; a true
                // result skips the load in this method.
                if (!rewardVideoHandler.controller.canLoad(bidToken, true)) {
                    rewardVideoHandler.controller.loadAd(bidToken, extra, false);
                }
            } catch (Exception e) {
                // Any exception from tracking, the check or the load is logged as a CUSTOM event
                // and is not rethrown to the caller.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [AdController] loadByBid Failed: ", e));
            }

        }
    }


    public static void setLocalExtra(String unitId, Map<String, Object> localExtra) {
    }


    @Deprecated
    public static void showAd(@NonNull String unitId) {
        showAd(unitId,null);
    }

    @Deprecated
    public static void showAd(@NonNull String unitId, Map<String, Object> scene) {
        // Uses the same wrapping as the deprecated isReady, so the show call receives ids that
        // carry only the unit id.
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        showAd(ids,scene);
    }

    public static void showAd(DravivanIds dravivanIds) {
        showAd(dravivanIds,null);
    }

    public static void showAd(DravivanIds dravivanIds, Map<String, Object> scene) {
        // Invalid ids make show a silent no-op, and no failure callback is raised.
        if (dravivanIds == null || TextUtils.isEmpty(dravivanIds.getUnitId())) return;
        RewardVideoHandler rewardVideoHandler = getLoadHandler(dravivanIds.getUnitId());
        if (rewardVideoHandler == null) return;
        if (rewardVideoHandler.controller == null) return;
        rewardVideoHandler.controller.show(dravivanIds, scene);
    }


    /**
     * Wraps the listener in an adapter that reports each SDK event to both the unit-id and the
     * DravivanIds overloads. Events with null ids, or a null error, are dropped, and any Throwable
     * from the listener is swallowed so it cannot propagate back into the SDK.
     */
    public static void setAdListener(String unitId, RewardedVideoListener listener) {
        // With no handler, the listener is not attached and nothing reports the failure.
        RewardVideoHandler rewardVideoHandler = getLoadHandler(unitId);
        if (rewardVideoHandler == null) return;
        AdEventListener adEventListener = new AdEventListener() {
            // Start events are not forwarded; onRewardedVideoAdStarted fires from onAdShow
            // instead.
            public void onAdStart(DravivanIds ids) {

            }

            @Override
            public void onAdComplete(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    // The SDK's completion event is reported as load success. The unit-id overload
                    // runs first; because both calls share one try, a throw from it skips the ids
                    // overload.
                    listener.onRewardedVideoAdLoadSuccess(ids.getUnitId());
                    listener.onRewardedVideoAdLoadSuccess(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdClose(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedVideoAdClosed(ids.getUnitId());
                    listener.onRewardedVideoAdClosed(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdError(DravivanIds ids, final ComponentError dravivanError) {
                try {
                    if (ids == null || dravivanError == null || listener == null) return;
                    // The string overload receives a new Error built from the code and message,
                    // while the ids overload gets the original ComponentError.
                    listener.onRewardedVideoAdLoadFailed(ids.getUnitId(),
                            new com.dravivan.sdk.ad.utils.error.Error(dravivanError.getErrorCode(), dravivanError.getMessage()));
                    listener.onRewardedVideoAdLoadFailed(ids, dravivanError);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdSkip(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedAdSkip(ids.getUnitId());
                    listener.onRewardedAdSkip(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdClick(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedVideoAdClicked(ids.getUnitId());
                    listener.onRewardedVideoAdClicked(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdShow(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedVideoAdShowed(ids.getUnitId());
                    listener.onRewardedVideoAdShowed(ids);
                    // Three callbacks fire in order: showed by unit id, showed by ids, then
                    // started.
                    listener.onRewardedVideoAdStarted(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onVideoComplete(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedVideoAdCompleted(ids.getUnitId());
                    listener.onRewardedVideoAdCompleted(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onEndCardShow(DravivanIds ids) {
                try {
                    if (ids == null || listener == null) return;
                    // The end-card event has only an ids overload, so no unit-id callback is made.
                    listener.onRewardedEndCardShow(ids);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onAdReward(DravivanIds ids, DravivanRewardInfo rewardInfo) {
                try {
                    if (ids == null || listener == null) return;
                    listener.onRewardedVideoAdRewarded(ids.getUnitId());
                    // Only the ids overload receives the reward info; the unit-id overload gets
                    // just the id.
                    listener.onRewardedVideoAdRewarded(ids, rewardInfo);
                } catch (Throwable e) {
                }
            }

            @Override
            public void onShowError(DravivanIds ids, ComponentError dravivanError) {
                try {
                    if (ids == null || dravivanError == null || listener == null) return;
                    // Show failures use the same conversion as onAdError but go to the show-failed
                    // callbacks.
                    listener.onRewardedVideoAdShowFailed(ids.getUnitId(),
                            new com.dravivan.sdk.ad.utils.error.Error(dravivanError.getErrorCode(), dravivanError.getMessage()));
                    listener.onRewardedVideoAdShowFailed(ids, dravivanError);
                } catch (Throwable e) {
                }
            }
        };
        if (rewardVideoHandler.controller != null) {
            // The assignment replaces any earlier callback on this controller, so only the latest
            // listener for the unit receives events; with a null controller the adapter is
            // discarded.
            rewardVideoHandler.controller.callback = adEventListener;
        }
    }

    public static void destroy(String unitId) {
        // The release is delegated to the manager by unit id; nothing else in this class holds the
        // handler.
        DravivanSDKManager.releaseRewardVideoHandler(unitId);
    }


    @Deprecated
    public static void destroy() {

    }
}
