/*
 * Runs a show-time preload for one session and unit as a task that an executor may reject. If
 * rejected, it only raises the shared preloadRejected flag. When run, it asks the controller for
 * the preload, discards a loaded session the controller no longer considers ready, and reports the
 * outcome with its elapsed time. It then stamps the show id into the session's flow context and
 * hands the result to controller.onShowPreloadResult on the main queue.
 */
package com.vallania.sdk.base.common;

import android.os.SystemClock;

import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.executor.RejectableTask;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ShowPreloadTask implements RejectableTask {
    public final AdController controller;
    /**
     * Shared with whoever created the task; this class only ever sets it to true, in onRejected.
     */
    public final AtomicBoolean preloadRejected;
    public final AdSession session;
    public final String unitId;
    public final String showId;
    public final Map extras;
    public final String placement;
    public final String scene;

    public ShowPreloadTask(AdController controller,
                           AtomicBoolean preloadRejected,
                           AdSession session, String unitId,
                           String showId,
                           Map extras,
                           String placement,String scene) {
        this.controller = controller;
        this.preloadRejected = preloadRejected;
        this.session = session;
        this.unitId = unitId;
        this.showId = showId;
        this.extras = extras;
        this.placement = placement;
        this.scene = scene;
    }

    @Override
    public final void onRejected() {
        preloadRejected.set(true);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] submitShowPreload rejected by IO executor");
    }

    @Override
    public final void run() {
        AdController controller = this.controller;
        AdSession session = this.session;
        String unitId = this.unitId;

        // elapsedRealtime is monotonic, so the reported duration is not skewed by wall-clock
        // changes.
        final long startTime = SystemClock.elapsedRealtime();
        LoadResult loadResult = null;
        try {
            loadResult = controller.getShowPreload(session, unitId);
            // Check if the preloaded session is still ready; if not, discard it
            if (loadResult.session != null && !controller.isSessionReady(loadResult.session)) {
                // Keeps the original fromCache flag so reporting still tells a cache hit apart
                // even when the session is dropped.
                loadResult = new LoadResult(null, loadResult.fromCache);
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdController] show preload Failed: " + t);
            // Any failure becomes an empty, non-cached result, so the code below still has a
            // LoadResult to report and forward.
            loadResult = new LoadResult(null, false);
        } finally {
            // Runs on every path; for example, a start of 1000 ms and an end of 1250 ms report 250
            // ms.
            AdController.reportPreloadResult(loadResult, SystemClock.elapsedRealtime() - startTime);
        }
        // Each link can be null, and show_id is attached only when the full chain of session, flow
        // and flow context exists.
        if (loadResult.session != null && loadResult.session.flow != null
                && loadResult.session.flow.flowContext != null) {
            loadResult.session.flow.flowContext.put("show_id", showId);
        }
        final AdController controller1 = controller;
        final String scene1 = scene;
        final LoadResult finalLoadResult = loadResult;
        final String placementValue = placement;
        final String unitIdValue = unitId;
        // The controller is told on the main queue even when no session was loaded.
        ExecutorProvider.mainQueue.execute(() -> {
            controller1.onShowPreloadResult(finalLoadResult, placementValue, unitIdValue, scene1);
        });
    }
}
