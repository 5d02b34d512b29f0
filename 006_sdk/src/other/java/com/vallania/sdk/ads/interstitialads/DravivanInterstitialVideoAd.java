/*
 * Wraps one AdController for an interstitial video ad unit and routes developer calls to it. Both
 * load paths first record a developer-call tracking event. They then run the same gate checks in a
 * fixed order, report the first check that fails through the controller's onLoadFailed, and stop;
 * loadAd runs only when every check passes. isReady looks for a ready session, may force one
 * recovery, and records the result and any failed check. show, setAdCallbacks and setVideoMute
 * forward straight to the controller.
 */
package com.vallania.sdk.ads.interstitialads;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AdSession;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSetting;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.callbacks.AdCallbacks;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.Map;

public class DravivanInterstitialVideoAd {

    /**
     * Created once per instance in the constructor and used by every method; most methods
     * dereference it without a null check.
     */
    AdController controller;

    /**
     * Constructor for creating a new instance of DravivanInterstitialVideoAd.
     *
     * @param context A Context reference. (Required)
     * @param adUnitId A String representing the ad unit ID. (Required)
     */
    public DravivanInterstitialVideoAd(Context context, String adUnitId) {
        // The holder is filled only while it is still empty, so the first caller to supply a
        // context wins, and the application context is stored rather than the caller's.
        if (ContextHolder.getInstance().getContext() == null && context != null) {
            ContextHolder.getInstance().context = context.getApplicationContext();
        }
        if (this.controller == null) {
            this.controller = new AdController(adUnitId);
        }
    }

    public void load(Map<String, String> extras) {
        AdController controller = this.controller;
        // Set before the try block, so auto-loading is switched on even when a later check rejects
        // the call.
        controller.autoLoadEnabled = true;
        try {
            // Queued state is cleared before validation; loadByBid has no such step.
            controller.cleanQueue();

            // 开发者调用埋点 (Dev call track)
            TrackEventData loadEvent = new TrackEventData("load", null);
            // The developer call is tracked before validation, so rejected calls are counted too.
            // unit_id falls back to "" when dravivanIds is null.
            loadEvent.adUnitId = controller.adFlow.getFlowId();
            TrackManager.getInstance().track(
                    loadEvent
                            .putData("unit_id", controller.dravivanIds == null ? "" : controller.dravivanIds.getUnitId())
                            .putData("is_dev_call", true)
            );

            // Checks run in this order, so a call that fails several of them reports only the
            // first: empty unit id, SDK not initialized, blocked device, a load already in
            // progress, then the request frequency limit. Each failure passes a null second
            // argument to onLoadFailed and returns without loading.
            if (TextUtils.isEmpty(controller.adFlow.getFlowId())) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID), null);
                return;
            }

            if (!VallaNiaAds.isSdkInitialized()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED), null);
                return;
            }

            AdSetting adSetting = SdkSettings.adSetting;
            if (adSetting.isSdkBlocked()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), null);
                return;
            }

            if (controller.loadInProgress) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING), null);
                return;
            }
            if (adSetting.isAdLimited()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION), null);
                return;
            }

            // A null bid token marks this as a plain, non-bid load.
            controller.loadAd(null, extras, false);

        } catch (Exception e) {
            // An exception here is only logged; onLoadFailed is not called from this catch.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [AdController] load Failed: ", e));
        }
    }

    public void loadByBid(String bidToken, Map<String, String> extras) {
        AdController controller = this.controller;
        controller.autoLoadEnabled = true;
        try {
            // 开发者调用埋点 (Dev call track)
            TrackEventData loadEvent = new TrackEventData("load", null);
            loadEvent.adUnitId = controller.adFlow.getFlowId();
            TrackManager.getInstance().track(
                    loadEvent
                            .putData("unit_id", controller.dravivanIds == null ? "" : controller.dravivanIds.getUnitId())
                            .putData("is_dev_call", true)
            );

            // Unlike load, the bid token is checked before the unit id, so a call with both empty
            // reports the token error.
            if (TextUtils.isEmpty(bidToken)) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_BID_TOKEN_EMPTY), null);
                return;
            }

            if (TextUtils.isEmpty(controller.adFlow.getFlowId())) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_EMPTY_UNIT_ID), null);
                return;
            }

            if (!VallaNiaAds.isSdkInitialized()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_SDK_NOT_INITIALIZED), null);
                return;
            }

            AdSetting adSetting = SdkSettings.adSetting;
            if (adSetting.isSdkBlocked()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), null);
                return;
            }

            if (controller.loadInProgress) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_IS_LOADING), null);
                return;
            }
            if (adSetting.isAdLimited()) {
                controller.onLoadFailed(ComponentError.create(ComponentError.LOAD_FAILED_FREQUENT_REQUEST_EXCEPTION), null);
                return;
            }

            // The token is stored on the controller, and on its id object when one exists, only
            // after every check has passed, so a rejected call leaves the previous token in place.
            controller.bidToken = bidToken;
            if (controller.dravivanIds != null) {
                controller.dravivanIds.setBidToken(bidToken);
            }

            controller.loadAd(bidToken, extras, false);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [AdController] loadByBid Failed: ", e));
        }
    }

    /**
     * Shows the ad.
     *
     * @param customData Not used.
     */
    public void show(String customData) {
        // customData is not forwarded; only showAd is called.
        this.controller.showAd();
    }

    /**
     * Check if the ad is ready for display.
     *
     * @return A boolean value indicating whether the ad is ready for display or not.
     */
    public boolean isReady() {
        AdController controller = this.controller;
        AdSession session = controller.findReadySession();
        boolean forceRecoveryCalled = false;

        // Force a recovery when no session is ready and recovery mode is on
        if (session == null && SdkSettings.adSetting.settings.recoveryMode == 1) {
            // Recovery runs only when no session is ready, the recoveryMode setting equals 1 and
            // the flow id is non-null. The lookup is then repeated, so a session restored by
            // checkRecovery counts as ready.
            if (controller.adFlow != null && controller.adFlow.getFlowId() != null) {
                forceRecoveryCalled = controller.flowState.checkRecovery(controller.adFlow.getFlowId(), "force_recovery_isready");
                session = controller.findReadySession();
            }
        }

        boolean ready = (session != null);

        // Track the isReady result
        TrackManager.getInstance().track(
                new TrackEventData("isReady",
                        session != null && session.flowManager != null ? session.flowManager.flowContext : null)
                        .putData("is_ready", ready)
        );

        // 记录 isReady 尝试 (Record isReady attempt)
        if (!ready && controller.adFlow != null && controller.adFlow.getFlowId() != null) {
            // Only failed checks are recorded, together with what checkRecovery returned above;
            // for example, a miss after a forced recovery that returned true records true, and a
            // miss with recovery mode off records false.
            controller.flowState.recordReadyCheck(controller.adFlow.getFlowId(), "isReady", forceRecoveryCalled);
        }

        return ready;
    }

    /**
     * Set the ad callbacks.
     *
     * @param adCallbacks An instance of AdCallbacks.
     */
    public void setAdCallbacks(AdCallbacks adCallbacks) {
        // Replaces any callbacks set earlier; only one callbacks object is held at a time.
        this.controller.callbacks = adCallbacks;
    }

    /**
     * 设置视频播放声音静音
     *
     * @param mute the mute value passed to the controller
     */
    public void setVideoMute(int mute) {
        if (controller != null) {
            // The mute value is handed to the controller's setPriority unchanged.
            controller.setPriority(mute);
        }
    }
}
