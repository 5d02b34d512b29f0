/*
 * Runnable for a failed report request: marks every event in the task's batch with state 3 in the
 * track database, logging instead of throwing if the update fails.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;

public final class ReportFailureTask implements Runnable {

    public final ReportTaskContext task;

    public ReportFailureTask(ReportTaskContext task) {
        this.task = task;
    }

    @Override
    public void run() {
        ReportTaskContext task = this.task;
        TrackDao dao = task.dao;
        ArrayList<TrackEvent> events = task.events;
        try {
            // The whole batch gets state 3, including events that were skipped when the request
            // body was built.
            dao.database.updateEventState(events, 3);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:updateEventStateFailed:", e);
        }
    }
}
