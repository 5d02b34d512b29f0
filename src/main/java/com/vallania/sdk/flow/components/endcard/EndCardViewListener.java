/*
 * Maps end-card view callbacks onto the shared EndCardController: it forwards clicks, touches,
 * volume changes, replay, close and resume, and it cancels pending companion and countdown tasks
 * on the presenter's handler. onPause and onResume post their work to the handler instead of
 * running it inline.
 */
package com.vallania.sdk.flow.components.endcard;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;

public final class EndCardViewListener implements EndCardActions {

    public final EndCardController presenter;

    public EndCardViewListener(EndCardController presenter) {
        this.presenter = presenter;
    }

    /**
     * If close is already enabled, this only calls enableClose. Otherwise it cancels any pending
     * countdown, clears its reference so it cannot be removed twice, and calls
     * updateCloseState(false).
     */
    public static void handleClearCloseCountdown(EndCardController presenter) {
        try {
            if (presenter.closeEnabled) {
                presenter.enableClose();
                return;
            }
            Runnable countdown = presenter.closeCountdownTask;
            if (countdown != null) {
                presenter.handler.removeCallbacks(countdown);
                presenter.closeCountdownTask = null;
            }
            presenter.updateCloseState(false);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] handleClearCloseCountDownFromWebview Failed: ", e));
        }
    }

    @Override
    public void onEndCardShown() { 
        presenter.notifyEndCardShown(); 
    }
    
    @Override
    public void onReplay() { 
        EndCardController presenter = this.presenter;
        try {
            MainThreadCallback callback = presenter.mainThreadCallback;
            // The replay request is posted only when both a callback and a config exist; otherwise
            // nothing is sent.
            if (callback != null && presenter.config != null) {
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.apiKey = "dravivan_choice_click";
                apiRequest.params.put("config", presenter.config);
                callback.post(apiRequest);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] handleBrandClick Failed: ", e));
        }
    }
    
    @Override
    public void onTouchUp(float x, float y) { 
        TouchHelper.saveClickCoordinates(presenter.componentContext, x, y);
        presenter.finishTouch();
    }
    
    @Override
    public void onTouchDown(float x, float y) { 
        TouchHelper.saveClickCoordinates(presenter.componentContext, x, y);
        // Records the touch coordinates, then tracks "endcard2_click" for end card 2 and
        // "endcard_click" for any other index.
        presenter.trackEndCardShow(presenter.endCardIndex == 2 ? "endcard2_click" : "endcard_click", null); 
    }

    @Override
    public void onVolumeChanged(int volume) {
        presenter.applyVolume(volume);
    }
    
    @Override
    public void onClose() { 
        EndCardController presenter = this.presenter;
        try {
            int companionIndex = presenter.pendingCompanionIndex;
            // A pendingCompanionIndex of -1 means no companion task is pending. The index is reset
            // and the event is tracked only when a task was actually found in companionTasks for
            // that index.
            if (companionIndex != -1) {
                Runnable companionTask = presenter.companionTasks.remove(Integer.valueOf(companionIndex));
                if (companionTask != null) {
                    presenter.handler.removeCallbacks(companionTask);
                    presenter.pendingCompanionIndex = -1;
                    ComponentContext context = presenter.componentContext;
                    if (context != null) {
                        // Stores the companion index in the context before tracking, so the
                        // tracked event can read it.
                        context.put("endcard_companion_index", Integer.valueOf(companionIndex));
                    }
                    presenter.trackEndCardShow(presenter.endCardIndex == 2 ? "endcard2_companion_click" : "endcard1_companion_click", null);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] onCompanionWebViewJump Failed: ", e));
        }
    }
    
    @Override
    public void onPause() {
        try {
            // Reports "h5_close_ad" immediately, while closeAd runs later as a handler post.
            presenter.reportEvent("h5_close_ad");
            presenter.handler.post(() -> presenter.closeAd());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridNotifyCloseAd Failed: ", e));
        }
    }
    
    @Override
    public void onResume() {
        EndCardController presenter = this.presenter;
        // Runs the countdown-clearing logic on the handler rather than inline.
        presenter.handler.post(() -> handleClearCloseCountdown(presenter));
    }
}
