/*
 * Runs the reward timer and the close countdown for a video shown only through a web page, and
 * relays the page's video lifecycle events to the ad flow. Both timers are CountdownTimer
 * instances driven by adapters that hold this controller. The start methods bail out once stopped
 * or released, addLifecycleListener pauses running timers for a reason, and dispatchTimerEvent
 * hands that reason back to resume them. Once countdownCancelled is set by clearCloseCountdown,
 * the close countdown cannot start, pause or resume again.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.video.WebOnlyVideoHost;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WebOnlyPlaybackController {

    public final WebOnlyVideoHost videoHost;
    public final CountdownTimer closeTimer;

    public final CountdownTimer rewardTimer;
    public boolean released;
    public boolean stopped;
    public final AtomicBoolean pendingStart = new AtomicBoolean(false);

    public final AtomicBoolean videoStarted = new AtomicBoolean(false);

    public final AtomicBoolean videoCompleted = new AtomicBoolean(false);
    /**
     * When true, both timers start with LIFECYCLE as their reason, otherwise with null.
     */
    public boolean lifecycleBound;

    public boolean countdownCancelled;
    /** Set once the page failed and the template fell back to the native one. */
    public boolean fallbackTriggered;

    public WebOnlyPlaybackController(WebOnlyVideoHost videoHost) {
        this.videoHost = videoHost;
        this.rewardTimer = new CountdownTimer(new HybridProgressAdapter(this));
        this.closeTimer = new CountdownTimer(new HybridProgressListener(this));
    }

    public final void maybeStartRewardTimer() {
        try {
            if (stopped || released) {
                return;
            }

            // Each timer runs once per ad: a timer already running or finished is left alone.
            if (rewardTimer.started || rewardTimer.finished) {
                return;
            }
            if (videoHost.presenter.adResponse == null || !videoHost.presenter.adResponse.isRewardAdType()) {
                return;
            }

            // Reward hybrid templates only clear the overlay label and never start the native
            // reward timer.
            if (HybridTemplateRules.isRewardHybridTemplate(videoHost.presenter.adResponse)) {
                videoHost.presenter.overlayState.ended = false;
                videoHost.presenter.overlayState.label = "";
                videoHost.presenter.refreshContainerOverlays();
            } else {
                int rewardSec = videoHost.presenter.adResponse != null ? videoHost.presenter.adResponse.getRewardTime() : 0;

                if (rewardSec > 0) {
                    videoHost.presenter.rewardCountdownRemaining = rewardSec;
                    // rewardTime is filled only when unset, while the remaining count is always
                    // reset to the ad's value.
                    if (videoHost.presenter.rewardTime <= 0) {
                        videoHost.presenter.rewardTime = rewardSec;
                    }
                    videoHost.presenter.overlayState.ended = true;
                    videoHost.presenter.overlayState.label = VideoPlayPresenter.formatRewardTime(rewardSec);
                    videoHost.presenter.refreshContainerOverlays();
                }
                // Seconds become milliseconds with negatives clamped to zero, e.g. 30 s gives
                // 30000 ms; a reward time of 0 still starts the timer with 0 ms and leaves the
                // overlay untouched.
                rewardTimer.start((long) Math.max(0, rewardSec) * 1000L, lifecycleBound ? HybridTemplateState.LIFECYCLE : null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.formatError("    >> [WebOnlyPlaybackController] maybeStartRewardTimer Failed: ", e));
        }
    }

    public final void maybeStartCloseCountdown() {
        try {
            if (stopped || released) {
                return;
            }
            if (countdownCancelled || closeTimer.started || closeTimer.finished) {
                return;
            }
            // totalCountdown wins when positive, otherwise countdownRemaining is used, e.g. 0 and
            // 5 give a 5000 ms countdown.
            int totalSec = videoHost.presenter.totalCountdown > 0 ? videoHost.presenter.totalCountdown : videoHost.presenter.countdownRemaining;
            closeTimer.start((long) Math.max(0, totalSec) * 1000L, lifecycleBound ? HybridTemplateState.LIFECYCLE : null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.formatError("    >> [WebOnlyPlaybackController] maybeStartCloseCountdown Failed: ", e));
        }
    }

    /**
     * Handles the videoStart / videoComplete events; videoComplete is forwarded to the flow only once.
     */
    public final void notifyLifecycle(String endpoint) {
        try {
            if (stopped || released || endpoint == null) return;

            if ("videoStart".equals(endpoint)) {
                videoStarted.compareAndSet(false, true);
            } else if ("videoComplete".equals(endpoint)) {
                // compareAndSet lets only the first videoComplete through; later ones return here
                // even if the first found no context or flow manager.
                if (!videoCompleted.compareAndSet(false, true)) return;
                if (videoHost.presenter.componentContext == null) return;
                AdFlowManager flowManager = videoHost.presenter.componentContext.componentHolder;
                if (flowManager != null) flowManager.dispatchCallback("onVideoComplete", null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.formatError("    >> [WebOnlyPlaybackController] notifyLifecycle Failed: ", e));
        }
    }

    public final void clearCloseCountdown() {
        try {
            if (stopped) return;
            // Set before the reset so later start, pause and resume calls skip the close timer;
            // the close button is then shown at once.
            countdownCancelled = true;
            closeTimer.reset();
            videoHost.presenter.showCloseButton();
            videoHost.presenter.refreshContainerOverlays();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.formatError("    >> [WebOnlyPlaybackController] clearCloseCountdown Failed: ", e));
        }
    }

    public final void addLifecycleListener(HybridTemplateState reason) {
        // Pause Reward Timer
        if (!stopped && !videoHost.presenter.rewardGranted && rewardTimer.started && !rewardTimer.finished) {
            // The pause time is recorded only for the first reason, so overlapping reasons keep
            // the earliest pause start; removing the tick callback stops further ticks.
            boolean first = rewardTimer.pauseReasons.isEmpty();
            rewardTimer.pauseReasons.add(reason);
            rewardTimer.handler.removeCallbacks(rewardTimer.tickRunnable);
            if (first) {
                rewardTimer.pauseTime = SystemClock.elapsedRealtime();
            }
        }

        // Pause Close Countdown
        if (!stopped && !countdownCancelled && !videoHost.presenter.overlayState.enabled && closeTimer.started && !closeTimer.finished) {
            // The close countdown pauses only while the overlay is not enabled and the countdown
            // was not cancelled, the same conditions dispatchTimerEvent checks before resuming.
            boolean first = closeTimer.pauseReasons.isEmpty();
            closeTimer.pauseReasons.add(reason);
            closeTimer.handler.removeCallbacks(closeTimer.tickRunnable);
            if (first) {
                closeTimer.pauseTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Resumes the reward timer and the close countdown for the given reason.
     */
    public final void dispatchTimerEvent(HybridTemplateState reason) {
        if (stopped) return;

        // A granted reward is not resumed, and neither is a cancelled close countdown or one whose
        // overlay is enabled, matching the pause conditions.
        if (!videoHost.presenter.rewardGranted) {
            rewardTimer.resume(reason);
        }
        if (!countdownCancelled && !videoHost.presenter.overlayState.enabled) {
            closeTimer.resume(reason);
        }
    }
}
