/*
 * Handles an upload response for one batch on the manager's executor, and only when realtime
 * reporting is off. A 2xx status marks the batch's events state 2 and then deletes their rows from
 * the "zm_track" table by event_id. Any other status marks them state 3, the same as
 * DeliveryFailTask.
 */
package com.vallania.sdk.track.api;

import android.database.sqlite.SQLiteDatabase;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Checker;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.db.TrackDao;

import java.util.ArrayList;

public final class DeliverySuccessTask implements Runnable {

    public final ReportListener callback;

    public final TrackResponse response;

    public DeliverySuccessTask(ReportListener callback, TrackResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        SdkSettings settings = SettingsHolder.INSTANCE;
        settings.ensureLoaded("sdkRealtimeEvent", false);
        if (settings.config.sdkRealtimeEvent == 0) {
            // Success is the half-open range 200–299, e.g. 204 succeeds and 300 is treated as a
            // failure.
            if (response.statusCode >= 200 && response.statusCode < 300) {
                ArrayList events = callback.events;
                if (!events.isEmpty()) {
                    // This state update sits outside the try below, so only errors from the delete
                    // are caught and logged.
                    callback.dispatcher.trackDao.updateEventState(events, 2);
                    TrackDao dao = callback.dispatcher.trackDao;
                    // Delete the delivered events from the database
                    try {
                        // The delete is skipped when the handle is null or closed, leaving the
                        // rows in state 2.
                        SQLiteDatabase readableDatabase = dao.dbHelper.getReadableDatabase();
                        if (!Checker.isNull(readableDatabase) && readableDatabase.isOpen()) {
                            // One placeholder per event, e.g. three events give "event_id IN
                            // (?,?,?)" with their three ids bound as arguments.
                            StringBuilder builder = new StringBuilder("event_id IN (");
                            String[] args = new String[events.size()];
                            for (int i = 0; i < events.size(); i++) {
                                args[i] = String.valueOf(((TrackEvent) events.get(i)).eventId);
                                builder.append("?");
                                if (i < events.size() - 1) {
                                    builder.append(",");
                                }
                            }
                            builder.append(")");
                            readableDatabase.delete("zm_track", builder.toString(), args);
                        }
                    } catch (Exception e) {
                        DeveloperLog.LogD("TrackDao", e.getMessage());
                    }
                }
            } else {
                try {
                    callback.dispatcher.trackDao.updateEventState(callback.events, 3);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:updateEventStateFailed:", e);
                }
            }
        }
    }
}
