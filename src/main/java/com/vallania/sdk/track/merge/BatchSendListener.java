/*
 * Volley listener for a batch send that decides success from the parsed response and hands the
 * same event list back to the manager. A valid response with a 2xx status queues a SendSuccessTask
 * on the manager's single-thread executor. Errors and any other response go through
 * handleSendFailure, which saves the events again as retries.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.ArrayList;

public final class BatchSendListener implements DravivanRequest.Listener {
    public final ArrayList events;
    public final boolean dbCheck;
    public final MergeReportManager manager;

    public BatchSendListener(MergeReportManager mergeReportManager, ArrayList arrayList, boolean dbCheck) {
        this.manager = mergeReportManager;
        this.events = arrayList;
        this.dbCheck = dbCheck;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MergeReportManager merge track error :" + volleyError);
        manager.handleSendFailure(this.events);
    }

    @Override
    public final void onSuccessResponse(Object obj) {
        TrackResponse trackResponse = (TrackResponse) obj;
        // Success needs a valid response with 200 <= status < 300. A 204 counts as sent, while a
        // 304 or 500 falls to the else branch.
        if (!(!Checks.isValid(trackResponse) || trackResponse.statusCode < 200 || trackResponse.statusCode >= 300)) {
            MergeReportManager mergeReportManager = manager;
            ArrayList arrayList = this.events;
            boolean dbCheck = this.dbCheck;
            try {
                mergeReportManager.executor.execute(new SendSuccessTask(mergeReportManager, arrayList, dbCheck));
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager onSendSuccess failed", th);
            }
        } else {
            // This branch also covers response objects that fail Checks.isValid.
            manager.handleSendFailure(this.events);
        }
    }
}
