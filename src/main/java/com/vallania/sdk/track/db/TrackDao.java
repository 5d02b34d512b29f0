/*
 * Stores track events in the zm_track SQLite table and moves them through a status cycle: 0
 * pending, 1 being sent, 3 waiting to be sent again. ReportService calls queryEvents and
 * markEventsAsSending before an upload. It then calls deleteEvents after a delivered batch or
 * insertEvents after a failed one. resetReportingEvents returns rows left at 1 to 0 on this DAO's
 * single-thread executor. The database methods fetch the writable database from AdDatabaseHelper
 * and return early when it is null or closed.
 */
package com.vallania.sdk.track.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdDatabaseHelper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackDao {
    public final AdDatabaseHelper dbHelper;
    /**
     * Single-thread executor owned by this DAO; resetReportingEventsAsync runs its reset here, off
     * the caller's thread.
     */
    public final ExecutorService executor;

    public TrackDao(Context context) {
        this.dbHelper = AdDatabaseHelper.getInstance(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column; queryEvents
     * catches it and returns the events read before it.
     */
    public static TrackEvent readEvent(Cursor cursor) {
        TrackEvent event = new TrackEvent();
        event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
        // A stored type of 1 maps to RETRY; any other value, including 0, maps to APPLICATION.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("track_event_type")) != 1) {
            event.eventType = TrackEventType.TRACK_EVENT_TYPE_APPLICATION;
        } else {
            event.eventType = TrackEventType.TRACK_EVENT_TYPE_RETRY;
        }
        event.eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name"));
        event.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
        event.eventStatus = cursor.getInt(cursor.getColumnIndexOrThrow("event_status"));
        event.isHb = cursor.getInt(cursor.getColumnIndexOrThrow("is_hb"));
        event.eventPriority = cursor.getInt(cursor.getColumnIndexOrThrow("event_priority"));
        event.eventStorageTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_storage_time"));
        String dataStr = cursor.getString(cursor.getColumnIndexOrThrow("event_data"));
        // A null or empty event_data leaves eventData unset, and malformed JSON is ignored, so the
        // event is still returned without its extra data.
        if (!TextUtils.isEmpty(dataStr)) {
            try {
                event.eventData = new JSONObject(dataStr);
            } catch (JSONException ignored) {
            }
        }
        return event;
    }

    /**
     * Writes each event with replace inside one transaction; synchronized so that concurrent
     * callers on this DAO do not interleave their batches.
     */
    public final synchronized void insertEvents(ArrayList events) {
        if (!events.isEmpty()) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (db == null) return;
                if (!db.isOpen()) return;
                db.beginTransaction();
                for (Object o : events) {
                    TrackEvent event = (TrackEvent) o;
                    // Null entries are skipped, and the event_data column is set only when
                    // eventData is present.
                    if (event == null) continue;
                    ContentValues cv = new ContentValues();
                    cv.put("event_id", event.eventId);
                    cv.put("track_event_type", event.eventType.ordinal());
                    cv.put("event_name", event.eventName);
                    cv.put("session_id", event.sessionId);
                    cv.put("event_status", event.eventStatus);
                    cv.put("event_priority", event.eventPriority);
                    cv.put("event_storage_time", event.eventStorageTime);
                    cv.put("is_hb", event.isHb);
                    JSONObject jsonObject = event.eventData;
                    if (jsonObject != null) {
                        cv.put("event_data", jsonObject.toString());
                    }
                    db.replace("zm_track", null, cv);
                }
                // Any exception skips this line, so endTransaction rolls back the whole batch and
                // none of its events are written.
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                DeveloperLog.LogD("TrackDao", ex.getMessage());
            } finally {
                // The finally also runs after the early return on a closed database, where no
                // transaction began, so errors from endTransaction are swallowed here.
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    // loads events with status 0 (pending) or 3 (awaiting retry), newest first
    public final ArrayList queryEvents(int limit) {
        ArrayList events = new ArrayList();
        // Example: a limit of 20 yields "... ORDER BY event_storage_time DESC LIMIT 20"; a limit
        // of zero or less omits LIMIT and returns every matching row, newest first.
        StringBuilder builder = new StringBuilder("SELECT * FROM zm_track WHERE event_status in (?,?) ");
        String order = " ORDER BY event_storage_time DESC";
        builder.append(order);
        if (limit > 0) {
            builder.append(" LIMIT ").append(limit);
        }
        String sql = builder.toString();
        // Obtaining the database sits outside the try, so a failure here reaches the caller;
        // reportEvent catches it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) return events;
        if (!db.isOpen()) return events;
        try {
            String[] selectionArgs = new String[2];
            selectionArgs[0] = String.valueOf(0);
            selectionArgs[1] = String.valueOf(3);
            String[] selectionArgs2 = selectionArgs;
            // try-with-resources closes the cursor even when readEvent throws.
            try (Cursor cursor = db.rawQuery(sql, selectionArgs2)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        events.add(readEvent(cursor));
                    }
                }
            }
        } catch (Exception exception) {
            DeveloperLog.LogD("TrackDao", exception.getMessage());
        }

        return events;
    }

    // status 1 marks events that are currently being reported
    public final void markEventsAsSending(ArrayList events) {
        SQLiteDatabase db = null;
        // began records that beginTransaction succeeded, so the finally ends a transaction only
        // when one was started.
        boolean began = false;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) return;
            if (!db.isOpen()) return;
            db.beginTransaction();
            began = true;
            // Each event gets one update by event_id, and an event with no stored row changes
            // nothing. Any exception rolls back all updates, leaving every event at its previous
            // status.
            for (Object o : events) {
                TrackEvent event = (TrackEvent) o;
                ContentValues cv = new ContentValues();
                cv.put("event_status", 1);
                String[] eventIdArgs = new String[1];
                eventIdArgs[0] = event.eventId;
                db.update("zm_track", cv, "event_id = ?", eventIdArgs);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            DeveloperLog.LogD("TrackDao", ex.getMessage());
        } finally {
            if (began) {
                db.endTransaction();
            }
        }
    }

    public final void deleteEvents(ArrayList events) {
        if (!events.isEmpty()) {
            try {
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                if (db == null) {
                    return;
                }
                if (!db.isOpen()) {
                    return;
                }
                // Adds one placeholder per event, so three events give "event_id IN (?,?,?)" with
                // their ids bound in order.
                StringBuilder builder = new StringBuilder("event_id IN (");
                String[] whereArgs = new String[events.size()];
                for (int i = 0; i < events.size(); i++) {
                    TrackEvent trackEvent = (TrackEvent) events.get(i);
                    whereArgs[i] = String.valueOf(trackEvent.eventId);
                    builder.append("?");
                    if (i < events.size() - 1) {
                        builder.append(",");
                    }
                }
                builder.append(")");
                db.delete("zm_track", builder.toString(), whereArgs);
            } catch (Exception e) {
                DeveloperLog.LogD("TrackDao", e.getMessage());
            }
        }
    }

    public final void resetReportingEventsAsync() {
        try {
            // Submission failures, such as a shut-down executor rejecting the task, are logged
            // instead of thrown.
            executor.submit(this::resetReportingEvents);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "resetReportingEventsAsync failed", th);
        }
    }

    // puts events left in the reporting state back to pending
    public final void resetReportingEvents() {
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                return;
            }
            if (!db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("event_status", 0);
            StringBuilder where = new StringBuilder();
            where.append("event_status").append(" = ?");
            String whereClause = where.toString();
            String[] whereArgs = new String[]{"1"};
            // Rows still at 1 return to 0 and match queryEvents again; no other status is touched.
            db.update("zm_track", values, whereClause, whereArgs);
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }

    }

    /** {@link #resetReportingEventsAsync} under the name the init runnable calls. */
    public final void init() {
        // Each call queues another reset on the DAO's executor.
        resetReportingEventsAsync();
    }
}
