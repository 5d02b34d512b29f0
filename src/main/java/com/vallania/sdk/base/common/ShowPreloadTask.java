/*
 * Runs off the main thread to show an ad session for a placement and then preload it. It logs how
 * long that took, stamps the show id into the session's flow context, and posts the result back to
 * the controller on the main thread. If the executor refuses the task, onRejected sets the
 * rejection flag shared with whoever submitted it, and run is not involved.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;

import com.vallania.sdk.base.common.executor.ChainableRunnable;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ShowPreloadTask implements ChainableRunnable {
    public final AdController controller;
    public final AtomicBoolean rejectedFlag;
    public final AdSession adUnit;
    public final String placement;
    public final String showId;
    public final String requestId;

    public ShowPreloadTask(AdController controller, AtomicBoolean rejectedFlag,
                     AdSession adUnit, String placement, String showId, String requestId) {
        this.controller = controller;
        this.rejectedFlag = rejectedFlag;
        this.adUnit = adUnit;
        this.placement = placement;
        this.showId = showId;
        this.requestId = requestId;
    }

    @Override
    public final void onRejected() {
        // The flag object is shared with the creator, which can read it to learn that the task
        // never ran.
        rejectedFlag.set(true);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [AdController] submitShowPreload rejected by IO executor");
    }

    @Override
    public final void run() {
        long toCost = SystemClock.elapsedRealtime();
        ShowResult showResult = null;
        try {
            showResult = controller.showSession(adUnit, placement);
            // 预加载结果不可用时丢弃广告，保留标记
            if (showResult.session != null && !controller.preloadSession(showResult.session)) {
                showResult = new ShowResult(null, showResult.recovered);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show preload Failed: " + th);
            showResult = new ShowResult(null, false);
        } finally {
            // The timing log runs in finally, so it covers failed attempts too. The
            // elapsed-realtime clock used here does not jump when the wall clock changes.
            AdController.logShowPreload(showResult,SystemClock.elapsedRealtime() - toCost);
        }
        AdSession session = showResult.session;
        if (session != null && session.flow != null && session.flow.flowContext != null) {
            session.flow.flowContext.put("show_id", showId);
        }
        // The result is copied into a final local because the lambda can only capture effectively
        // final variables.
        final ShowResult finalResult = showResult;
        ExecutorHub.mainExecutor.runOnMain(() -> controller.onShowPreloadFinished(finalResult, requestId, placement));
    }
}
