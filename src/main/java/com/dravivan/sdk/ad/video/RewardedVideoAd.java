/*
 * Exposes rewarded video ads through static calls keyed by a unit id. Each call fetches the SDK's
 * reward handler through DravivanSDKManager and then works on that handler's AdController field; a
 * null handler or controller makes the call a no-op, or makes isReady return false. Plain loads go
 * to controller.load. Bid loads flag the controller as a developer call, prepare it, and try the
 * cache before falling back to loadBid. setAdListener builds a RewardedAdCallbacks adapter that
 * fans each event out to the string and DravivanIds forms of RewardedVideoListener, then stores it
 * in the controller's callback field. destroy(unitId) releases the handler through the manager.
 */
package com.dravivan.sdk.ad.video;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.ads.rewardads.RewardVideoAdHandler;
import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.DravivanSDKManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.RewardedAdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public final class RewardedVideoAd {
    /**
     * The handler is fetched again from DravivanSDKManager with the ContextHolder context on every
     * call, and nothing is cached in this class.
     */
    private static RewardVideoAdHandler getLoadHandler(@NonNull String unitId) {
        return DravivanSDKManager.createRewardVideoAd(ContextHolder.getInstance().getContext(), unitId);
    }

    /**
     * Used to check whether the unitId of the Ads is ready for AD display.
     */
    @Deprecated
    public static boolean isReady(@NonNull String unitId) {
        // The built ids carry only the unit id, and the call then passes the same checks as the
        // DravivanIds overload.
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        return isReady(ids);
    }

    /**
     * Used to check whether the unitId of the Ads is ready for AD display.
     */
    public static boolean isReady(DravivanIds ids) {
        // A null ids, or a null or empty unit id, gives false without consulting the manager.
        if (ids == null || TextUtils.isEmpty(ids.getUnitId())) {
            return false;
        }
        RewardVideoAdHandler loadHandler = getLoadHandler(ids.getUnitId());
        if (loadHandler == null) {
            return false;
        }
        // Work goes through the handler's controller field rather than methods on the handler, and
        // a handler whose controller is null counts as not ready.
        AdController controller = loadHandler.controller;
        if (controller == null) return false;
        if (!controller.isReady(ids)) return false;
        return true;
    }

    public static float getCachedAdPrice(String unitId) {
        return -1f;
    }

    /**
     *
     * Load a Reward Video ad for the provided adunit unit
     */
    public static void loadAd(@NonNull String unitId) {
        // A missing handler or controller ends the call with nothing loaded and no callback fired
        // from here.
        RewardVideoAdHandler loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        AdController controller = loadHandler.controller;
        if (controller == null) {
            return;
        }
        // This behaves the same as the Map overload given null extras.
        controller.load(null);
    }

    /**
     *
     * Load a Reward Video ad for the provided adunit unit
     */
    public static void loadAd(@NonNull String unitId, Map extraData) {
        RewardVideoAdHandler loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        AdController controller = loadHandler.controller;
        if (controller == null) {
            return;
        }
        controller.load(extraData);
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bidToken) {
        RewardVideoAdHandler loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        AdController controller = loadHandler.controller;
        if (controller == null) {
            return;
        }
        // The flag is set on the controller before the try block and is not reset here, so it
        // stays set even if the steps below throw.
        controller.isDevCall = true;
        try {
            // prepareLoad runs first, with the same extras that loadBid may later get; in this
            // form both receive null.
            controller.prepareLoad(null);

            // tryLoadFromCache gets the bid token and true. Only when it returns false does
            // loadBid start, with false as its last argument.
            if (!controller.tryLoadFromCache(bidToken, true)){
                controller.loadBid(bidToken , null, false);
            }
        } catch (Exception e) {
            // Any Exception from these steps is logged, not rethrown. The message is the prefix
            // followed by the exception's toString, for example "    >> [AdController] loadByBid
            // Failed: java.lang.IllegalStateException".
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [AdController] loadByBid Failed: ", e));
        }
    }

    public static void loadAd(@NonNull String unitId, @NonNull String bidToken, Map extraData) {
        RewardVideoAdHandler loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        AdController controller = loadHandler.controller;
        if (controller == null) {
            return;
        }
        // This is the same sequence as the two-string form, except the caller's extras go to both
        // prepareLoad and loadBid.
        controller.isDevCall = true;
        try {
            controller.prepareLoad(extraData);

            if (!controller.tryLoadFromCache(bidToken, true)){
                controller.loadBid(bidToken , extraData, false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [AdController] loadByBid Failed: ", e));
        }
    }

    public static void setLocalExtra(String unitId, Map<String, Object> localExtra) {

    }

    @Deprecated
    public static void showAd(@NonNull String unitId) {
        DravivanIds ids = new DravivanIds();
        ids.setUnitId(unitId);
        showAd(ids);
    }

    public static void showAd(DravivanIds ids) {
        // A null ids or an empty unit id makes show a silent no-op.
        if (ids == null || TextUtils.isEmpty(ids.getUnitId())) {
            return;
        }

        RewardVideoAdHandler loadHandler = getLoadHandler(ids.getUnitId());
        if (loadHandler == null) {
            return;
        }

        AdController controller = loadHandler.controller;
        if (controller == null) return;
        // The controller receives the full ids, not just the unit id.
        controller.show(ids);
    }

    public static void setAdListener(String unitId, final RewardedVideoListener listener){
        RewardVideoAdHandler loadHandler = getLoadHandler(unitId);
        if (loadHandler == null) {
            return;
        }
        // The adapter is built before the controller is checked; if the controller is null, the
        // adapter is dropped and nothing is registered.
        RewardedAdCallbacks adCallbacks = new RewardedAdCallbacks() {
            public void onAdStart(DravivanIds ids) {

            }

            @Override
            public void onAdComplete(DravivanIds ids) {
                try {
                    // Each callback checks ids, and for the two error events also error, before
                    // touching the listener, so null SDK arguments are ignored silently. Only this
                    // callback catches Throwable; the others catch Exception, so an Error thrown
                    // by the listener there reaches the SDK's caller.
                    if (ids != null && listener != null) {
                        // A complete event is reported to the listener as a successful load.
                        listener.onRewardedVideoAdLoadSuccess(ids.getUnitId());
                        listener.onRewardedVideoAdLoadSuccess(ids);
                    }
                } catch (Throwable e) {

                }
            }

            @Override
            public void onAdClose(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        listener.onRewardedVideoAdClosed(ids.getUnitId());
                        listener.onRewardedVideoAdClosed(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdError(DravivanIds ids, ComponentError error) {
                try {
                    if (ids != null && error != null && listener != null) {
                        // The string form gets the error rebuilt as the local Error from its code
                        // and message, while the ids form keeps the original ComponentError.
                        listener.onRewardedVideoAdLoadFailed(ids.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));
                        listener.onRewardedVideoAdLoadFailed(ids, error);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdSkip(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        listener.onRewardedAdSkip(ids.getUnitId());
                        listener.onRewardedAdSkip(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdClick(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        listener.onRewardedVideoAdClicked(ids.getUnitId());
                        listener.onRewardedVideoAdClicked(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdShow(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        listener.onRewardedVideoAdShowed(ids.getUnitId());
                        listener.onRewardedVideoAdShowed(ids);
                        // A show event also counts as the video start; the started callback has
                        // only the DravivanIds form.
                        listener.onRewardedVideoAdStarted(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onVideoComplete(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        listener.onRewardedVideoAdCompleted(ids.getUnitId());
                        listener.onRewardedVideoAdCompleted(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onEndCardShow(DravivanIds ids) {
                try {
                    if (ids != null && listener != null) {
                        // Only the DravivanIds overload is told about the end card.
                        listener.onRewardedEndCardShow(ids);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdReward(DravivanIds ids, DravivanRewardInfo rewardInfo) {
                try {
                    if (ids != null && listener != null) {
                        // Only the ids form receives the reward info, and it is passed on without
                        // a null check.
                        listener.onRewardedVideoAdRewarded(ids.getUnitId());
                        listener.onRewardedVideoAdRewarded(ids, rewardInfo);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onShowError(DravivanIds ids, ComponentError error) {
                try {
                    if (ids != null && error != null && listener != null) {
                        // Show failures use the same error conversion as load failures but go to
                        // the show-failed callbacks, so the listener can tell the two apart.
                        listener.onRewardedVideoAdShowFailed(ids.getUnitId(), new com.dravivan.sdk.ad.utils.error.Error(error.getErrorCode(), error.getMessage()));
                        listener.onRewardedVideoAdShowFailed(ids, error);
                    }
                } catch (Exception e) {

                }
            }
        };

        AdController controller = loadHandler.controller;
        if (controller == null) return;
        // This is a plain field assignment, so a second setAdListener reaching the same controller
        // replaces the earlier adapter and only the latest listener hears events.
        controller.callback = adCallbacks;
    }

    /**
     * Destroy associated resources.
     */
    @Deprecated
    public static void destroy() {

    }

    /**
     * Destroy associated resources.
     */
    public static void destroy(String unitId) {
        // Release is keyed by unit id alone; later calls for that id go back through the manager
        // lookup.
        DravivanSDKManager.releaseRewardVideoHandler(unitId);
    }

}
