/*
 * Turns countdown callbacks from a web-only playback controller into the video presenter's reward
 * countdown. Each tick stores the remaining whole seconds, updates the overlay label and refreshes
 * the container overlays. Finishing grants the reward. Both callbacks ignore calls once the
 * controller has stopped or the reward was already granted.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.flow.components.video.WebOnlyVideoHost;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.components.video.PlaybackState;

public final class HybridProgressAdapter implements CountdownCallback {

    public final WebOnlyPlaybackController host;

    public HybridProgressAdapter(WebOnlyPlaybackController host) {
        this.host = host;
    }

    @Override
    public void onTick(long remainMs) {
        WebOnlyVideoHost videoHost;
        if (host.stopped || (videoHost = host.videoHost).presenter.rewardGranted) {
            return;
        }
        final int safeSeconds;
        if (remainMs <= 0) {
            safeSeconds = 0;
        } else {
            // Rounds up to whole seconds, so the label shows 1 until time is fully out: 1500 ms
            // gives 2, 1000 ms gives 1 and 1 ms gives 1. The min guards the cast to int.
            safeSeconds = (int) Math.min(Integer.MAX_VALUE, (remainMs + 999L) / 1000L);
        }
        VideoPlayPresenter controller = videoHost.presenter;
        controller.rewardCountdownRemaining = safeSeconds;
        // rewardTime is filled only while it is not positive, so the first tick's value is kept as
        // the total.
        if (controller.rewardTime <= 0) {
            controller.rewardTime = safeSeconds;
        }
        PlaybackState state = controller.overlayState;
        state.ended = true;
        state.label = VideoPlayPresenter.formatRewardTime(safeSeconds);
        controller.refreshContainerOverlays();
    }

    @Override
    public void onFinish() {
        VideoPlayPresenter controller;
        if (host.stopped || (controller = host.videoHost.presenter).rewardGranted) {
            return;
        }
        controller.grantReward();
    }
}
