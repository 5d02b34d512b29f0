/*
 * Runnable that applies a report response to its batch. A 2xx status marks the events with state 2
 * and then deletes their rows from the "zm_track" table by event id. Any other status marks them
 * with state 3, as ReportFailureTask does.
 */
package com.vallania.sdk.track.api;

import android.database.sqlite.SQLiteDatabase;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.db.TrackDatabase;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class ReportResponseTask implements Runnable {

    public final HttpResponse response;
    public final ReportTaskContext task;

    public ReportResponseTask(ReportTaskContext task, HttpResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public void run() {
        // Accepts 200 through 299, for example 204; a 300 or a 500 goes to the failure branch.
        if (response.statusCode >= HttpURLConnection.HTTP_OK &&
                response.statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            ReportTaskContext task = this.task;
            TrackDao dao = task.dao;
            ArrayList<TrackEvent> events = task.events;
            // An empty batch has nothing to update or delete, so the success branch does nothing.
            if (!events.isEmpty()) {
                // This update sits outside the try below, so an exception here skips the delete
                // and leaves this runnable.
                dao.database.updateEventState(events, 2);
                TrackDatabase database = dao.database;
                try {
                    SQLiteDatabase readableDatabase = database.helper.getReadableDatabase();
                    if (!ObjectUtil.isEmpty(readableDatabase) && readableDatabase.isOpen()) {
                        // delete the reported events by id
                        StringBuilder whereClause = new StringBuilder("event_id IN (");
                        String[] eventIds = new String[events.size()];
                        for (int i = 0; i < events.size(); i++) {
                            // String.valueOf turns a null id into the text "null", so such a row
                            // would match only a stored id with that text.
                            eventIds[i] = String.valueOf(events.get(i).eventId);
                            whereClause.append("?");
                            if (i < events.size() - 1) {
                                whereClause.append(",");
                            }
                        }
                        whereClause.append(")");
                        readableDatabase.delete("zm_track", whereClause.toString(), eventIds);
                    }
                } catch (Exception e) {
                    // A failed delete is only logged, so the rows stay in the table with state 2.
                    DeveloperLog.LogD("TrackDao", e.getMessage());
                }
            }
        } else {
            ReportTaskContext task = this.task;
            TrackDao dao = task.dao;
            ArrayList<TrackEvent> events = task.events;
            try {
                dao.database.updateEventState(events, 3);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:updateEventStateFailed:", e);
            }
        }
    }
}
