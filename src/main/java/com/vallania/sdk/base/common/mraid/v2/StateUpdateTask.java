/*
 * Unless the bridge manager has failed, queues a PendingShowTask through the bridge handler and
 * then reports the load to the ad's listener at most once. With closeDelay 0, readiness is
 * canShow() alone. With a close delay, it also needs a current session bridge in state 2.
 * onAdReady follows onAdLoaded only when the controller is interactive.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class StateUpdateTask implements Runnable {
    public final MraidAdView host;

    @Override
    public final void run() {

        if (host.bridgeManager.failed) {
            return;
        }

        MraidBridgeHandler handler = host.stateController;
        // The show task is queued before the readiness check, so it is posted even when no
        // listener callback fires on this run.
        handler.postTask(new PendingShowTask(handler, animated));

        StateController state = host.bridgeManager;
        MraidBridge activeBridge = host.currentSession;
        boolean ready = state.adConfig.closeDelay == 0
                ? state.canShow()
                : activeBridge != null && state.canShow() && activeBridge.getState() == 2;
        if (ready && !state.loadedNotified) {
            // The flag is set before any callback runs, so a later run or a throwing listener
            // cannot trigger onAdLoaded a second time.
            state.loadedNotified = true;
            AdWebViewListener listener = state.callbacks.listener;
            if (listener != null) {
                listener.onAdLoaded();
            }
            // The listener is read again rather than reused, so onAdReady reaches whichever
            // listener is set after onAdLoaded returns.
            if (state.isInteractive()) {
                AdWebViewListener l = state.callbacks.listener;
                if (l != null) {
                    l.onAdReady();
                    return;
                }
            }
        }

    }

    public StateUpdateTask(MraidAdView host, boolean visible) {
        this.host = host;
        // The constructor's visible argument is stored as animated and passed on to
        // PendingShowTask.
        this.animated = visible;
    }

    public final boolean animated;
}
