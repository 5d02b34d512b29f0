/*
 * Tracks an MRAID ad's lifecycle flags and pushes state changes to the ad's JavaScript through the
 * bridge, telling a page listener whenever the state changes. canShow decides from the failure
 * flag, the ad response and the impression flags in the shared BannerState whether the ad counts
 * as shown. onError reports only the first failure, picking the listener callback by whether the
 * render process died and whether the ad is interactive.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerPageListener;
import com.vallania.sdk.base.common.banner.BannerState;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidState;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * 状态管理器
 */
public final class StateController {

    public final MraidConfig adConfig;

    public final AdHolder callbacks;

    public boolean ready = false;

    /**
     * Volatile so a failure set on one thread is seen by canShow on another.
     */
    public volatile boolean failed = false;

    public boolean shown = false;

    public final BannerState flags = new BannerState();

    public boolean closeRequested = false;

    public boolean expanded = false;

    public boolean transitioning = false;

    public StateController(MraidConfig adConfig, AdHolder callbacks) {
        this.adConfig = adConfig;
        this.callbacks = callbacks;
    }

    public final void setState(int state, MraidBridge bridge) {
        if (bridge == null) return;

        int currentState = bridge.getState();

        // While the bridge is loading, the new state is neither stored nor sent to JavaScript. The
        // listener below still hears of it if it differs from the bridge's current state.
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setState: " + MraidState.nameOf(state));

            bridge.state = state;
            String jsState;
            int i = CampaignUtils.ordinal(state);
            // For example, index 2 produces the script mraid.setState('expanded'); and any index
            // outside 0 to 4 is sent as "loading".
            switch (i) {
                case 0: jsState = "loading"; break;
                case 1: jsState = "default"; break;
                case 2: jsState = "expanded"; break;
                case 3: jsState = "resized"; break;
                case 4: jsState = "hidden"; break;
                default: jsState = "loading"; break;
            }
            String script = "mraid.setState('" + jsState + "');";
            bridge.webView.evaluateScript(script);
        }

        AdWebViewListener listener = callbacks.listener;
        if (currentState != state && listener instanceof BannerPageListener) {
            ((BannerPageListener) listener).onStateChanged(state);
        }
    }

    public final boolean canShow() {
        if (failed) {
            return false;
        }

        AdResponse adResponse = adConfig.adResponse;
        if (null == adResponse) return false;

        // 激励广告返回 rewardedFlag
        // 如果是普通广告，检查是否需要 impression 回调
        if (adConfig.rewarded) {
            // Reads go under the BannerState read lock so they see values that writers holding the
            // write lock have finished setting.
            flags.lock.readLock().lock();
            try {
                return flags.delayedImpressed;
            } finally {
                flags.lock.readLock().unlock();
            }
        }

        // For this impression condition the answer comes from isFinishedAndImpressed instead of
        // the plain impressed flag.
        if ("finish_and_imp".equals(adResponse.getImpConditionType())) {
            return flags.isFinishedAndImpressed();
        }

        flags.lock.readLock().lock();
        try {
            return flags.impressed;
        } finally {
            flags.lock.readLock().unlock();
        }
    }

    /**
     * Rewarded ads count as interactive only once shown; all other ads always do.
     */
    public final boolean isInteractive() {
        if (adConfig.rewarded) {
            return shown;
        }
        return true;
    }

    public final void onError(ComponentError error, RenderProcessGoneDetail renderProcessGoneDetail, boolean isRenderProcessGoneDetail) {
        // After the first error, later calls return at once, and canShow returns false from then
        // on.
        if (failed) return;

        failed = true;
        if (isRenderProcessGoneDetail) {
            if (null != callbacks.listener) {
                callbacks.listener.onRenderProcessGone(renderProcessGoneDetail, isInteractive());
            }
        } else {
            // Here isInteractive() is already true, so the reported success equals ready. An
            // interactive ad that failed before becoming ready reports false.
            if (isInteractive()) {
                if (null != callbacks.listener) {
                    boolean success = isInteractive() && ready;
                    callbacks.listener.onAdFailedWithReport(error, success);
                }
            } else {
                if (null != callbacks.listener) {
                    callbacks.listener.onAdFailed(error);
                }
            }
        }
    }

    /** Set once onAdLoaded has been sent. */
    public boolean loadedNotified = false;
}
