/*
 * Receives the outcome of a direct HTTP batch send and routes it back to the manager. Success
 * schedules deletion and follow-up checks on the manager's executor, and failure saves the events
 * again as retries. The event list and dbCheck flag are carried unchanged from the send, so the
 * follow-up acts on the same batch.
 */
package com.vallania.sdk.track.merge;

import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.IntegerListener;

import java.util.ArrayList;

public final class BatchSendCallback implements IntegerListener {
    public final ArrayList events;
    public final boolean dbCheck;
    public final MergeReportManager manager;

    public BatchSendCallback(MergeReportManager manager, ArrayList arrayList, boolean dbCheck) {
        this.manager = manager;
        this.events = arrayList;
        this.dbCheck = dbCheck;
    }

    @Override
    public final void onFailure(String str) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("MergeReportManager merge track error :", str));
        manager.handleSendFailure(this.events);
    }

    @Override
    public final void onSuccess(Object obj) {
        // The integer result is not used, so every success is handled the same way.
        Integer num = (Integer) obj;
        MergeReportManager mergeReportManager = manager;
        ArrayList arrayList = this.events;
        boolean dbCheck = this.dbCheck;
        try {
            mergeReportManager.executor.execute(new SendSuccessTask(mergeReportManager, arrayList, dbCheck));
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager onSendSuccess failed", th);
        }
    }
}
