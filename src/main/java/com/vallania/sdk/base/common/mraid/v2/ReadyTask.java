/*
 * Checks visibility and readiness for an ad view. Unless the view is closed, it queues a
 * VisibilityTask with the given visibility. It then fires onImpression at most once when the
 * content is ready, and additionally onAdReady for interstitials.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.banner.AdEventListener;

public final class ReadyTask implements Runnable {

    public final boolean visible;

    public final MraidAdView host;

    public ReadyTask(MraidAdView host, boolean visible) {
        this.host = host;
        this.visible = visible;
    }

    @Override
    public final void run() {
        if (this.host.expandState.closed) {
            return;
        }

        final MraidAdView host = this.host;
        host.handler.runAsync(new VisibilityTask(host.handler, visible));

        final MraidAdView adView = this.host;
        final MraidState state = adView.expandState;
        final MraidBridge expanded = adView.expandedBridge;

        // Without expands, readiness is just isReady(). With expands, an expanded bridge must also
        // exist and report state 2; for example, expandCount 1 with no expanded bridge yet means
        // no impression.
        boolean isReady = state.placement.expandCount == 0
                ? state.isReady()
                : (expanded != null && state.isReady() && expanded.getState() == 2);

        //数据已经准备完毕、且没有发送过
        if (isReady && !state.impressionSent) {
            // The flag is set before any listener is called, so a later run never sends a second
            // impression even if a listener triggers one.
            state.impressionSent = true;
            AdEventListener listener = state.closeListener.adEventListener;
            if (listener != null) {
                listener.onImpression();
            }

            if (state.isInterstitial()) {
                AdEventListener listener3 = state.closeListener.adEventListener;
                if (listener3 != null) {
                    listener3.onAdReady();
                }
            }

        }
    }
}
