/*
 * Drives one placement's interstitial ad through an AdController. The two load paths, show, the
 * readiness check, callbacks and mute all act on the controller created in the constructor. Both
 * load paths mark the request, prepare parameters, then run the same chain of guards, each of
 * which reports a ComponentError through controller.notifyError and stops. Only when every guard
 * passes does controller.loadAd start the load. isReady also attempts a forced recovery when no ad
 * result exists and reports each check to MetricsTracker, and exceptions thrown while loading are
 * logged, not rethrown.
 */
package com.vallania.sdk.ads.interstitialads;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AdResult;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.callbacks.AdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.MetricsTracker;

import java.util.Map;

public class DravivanInterstitialVideoAd {


    AdController controller;

    public DravivanInterstitialVideoAd(Context context, String placementId) {

        // Seeds ContextProvider with the application context only when it holds none yet, so an
        // already set context wins over the one passed here.
        if (ContextProvider.getInstance().getContext() == null && context != null) {
            ContextProvider.getInstance().context = context.getApplicationContext();
        }

        if (controller == null) {
            // Every later method works through this controller, keyed by the placement id.
            controller = new AdController(placementId);
        }
    }

    public void load(Map localExtra) {
        if (controller != null) {
            // Set before the guards, so a rejected request is still marked as requested.
            controller.loadRequested = true;
            try {
                // Both preparation steps run before any guard, even when the load is then
                // rejected.
                controller.prepareLoad();
                controller.prepareParams(localExtra);
                // Guard order is empty placement id, SDK not initialized, blocked device, load
                // already in progress, restricted settings; only the first failing guard is
                // reported.
                if (TextUtils.isEmpty(controller.adFlowModel.getPlacementId())) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID), null);
                    return;
                }
                if (!VallaNiaAds.isSdkInitialized()) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED), null);
                    return;
                }
                if (SettingManager.settingConfig.isBlocked()) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), null);
                    return;
                }

                //The ad is loading
                if (controller.loading) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING), null);
                    return;
                }

                if (SettingManager.settingConfig.isRestricted()) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION), null);
                    return;
                }

                // Passes a null bid token, which separates this path from loadByBid.
                controller.loadAd(null, localExtra, false);

            } catch (Exception e) {
                // MessageFormatter.format appends the exception's text to the prefix, so such a
                // failure shows only in the log and no callback is made here.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        MessageFormatter.format("    >> [AdController] load Failed: ", e));
            }

        }
    }

    /**
     * Loads an ad using a bid token
     */
    public void loadByBid(String bidToken, Map localExtra) {
        if (controller != null) {
            controller.loadRequested = true;
            try {
                // Unlike load, no prepareLoad call precedes the parameters, and the bid token is
                // checked first; TextUtils.isEmpty rejects both null and "".
                controller.prepareParams(localExtra);
                if (TextUtils.isEmpty(bidToken)) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY), null);
                    return;
                }
                if (TextUtils.isEmpty(controller.adFlowModel.getPlacementId())) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID), null);
                    return;
                }
                if (!VallaNiaAds.isSdkInitialized()) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED), null);
                    return;
                }
                if (SettingManager.settingConfig.isBlocked()) {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), null);
                    return;
                }
                //The ad is loading
                if (controller.loading)
                {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING), null);
                    return;
                }
                if (SettingManager.settingConfig.isRestricted())
                {
                    controller.notifyError(ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION), null);
                    return;
                }

                // The token is stored on the controller, and on adIds when that already exists,
                // before loadAd receives it.
                controller.bidToken = bidToken;
                if (controller.adIds != null) {
                    controller.adIds.setBidToken(bidToken);
                }

                controller.loadAd(bidToken, localExtra, false);

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        MessageFormatter.format("    >> [AdController] loadByBid Failed: ", e));
            }

        }
    }

    /**
     * Shows the loaded ad
     */
    public void show(String reason) {
        if (controller != null) {
            // The reason argument is not used; showing goes entirely through the controller.
            controller.showAd();
        }
    }

    public boolean isReady() {
        // Relies on the constructor having set controller.
        AdResult adResult = controller.getAdResult();

        boolean force = false;
        // No ad available: try a forced recovery when the settings enable it
        if (adResult == null) {
            // The flag is reset to false on every miss, before any recovery attempt.
            SettingManager.settingConfig.putFlag("enableForceRecovery", false);
            // Recovery runs only with recoveryMode 1 and a known placement id; the check's result
            // becomes force and the ad result is read again.
            if (SettingManager.settingConfig.settings.recoveryMode == 1
                    && controller.adFlowModel != null
                    && controller.adFlowModel.getPlacementId() != null) {
                force = controller.recoveryHelper.check(controller.adFlowModel.getPlacementId(), "force_recovery_isready");
                adResult = controller.getAdResult();
            }
        }

        boolean ready = adResult != null;

        // The event carries the scene's flowContext when a result with a scene executor exists,
        // otherwise null, together with is_ready.
        TrackEventData isReady = new TrackEventData("isReady", adResult != null && adResult.sceneExecutor != null ? adResult.sceneExecutor.flowContext : null);
        MetricsTracker.getInstance().trackEvent(isReady.addData("is_ready", ready));

        // Recorded only when no ad is ready
        if (!ready && controller.adFlowModel != null && controller.adFlowModel.getPlacementId() != null) {
            // Example: recoveryMode 1, no result, check returns true, second read still null;
            // ready is false and record gets the placement id, "isReady" and true.
            controller.recoveryHelper.record(controller.adFlowModel.getPlacementId(), "isReady", force);
        }

        return ready;
    }

    /**
     * Ad status callback
     */
    public void setAdCallbacks(AdCallbacks adCallbacks) {
        if (controller != null) {
            // Replaces any earlier callbacks; the controller holds a single AdCallbacks.
            controller.adCallbacks = adCallbacks;
        }
    }

    /**
     * @param mute mute mode passed to the controller
     */
    public void setVideoMute(int mute) {
        if (controller != null) {
            // The int is passed unchanged to the controller's setMute.
            controller.setMute(mute);
        }
    }
}
