/*
 * Stores tracking events in the SQLite table zm_track and moves them through statuses. saveEvents
 * writes rows, and queryEvents reads rows at status 0 or 3, newest first. markEventsSending sets
 * rows to 1, deleteEvents removes them, and resetSendingEvents returns rows left at 1 to 0 so they
 * are queried again. Each method catches and logs its own errors, so callers get an empty or
 * partial result rather than an exception.
 */
package com.vallania.sdk.track.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdDatabaseHelper;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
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
     * Single-thread executor used only by resetSendingEventsAsync, so queued resets run one at a
     * time in submission order.
     */
    public final ExecutorService executor;

    public TrackDao(final Context context) {
        dbHelper = AdDatabaseHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Writes the batch in one transaction, so a failing replace rolls back every row of it. It is
     * synchronized so concurrent batches don't interleave; the other methods are not synchronized.
     */
    public final synchronized void saveEvents(final ArrayList<TrackEvent> trackEvents) {
        if (trackEvents.isEmpty()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isNull(db) || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            for (TrackEvent trackEvent : trackEvents) {
                if (trackEvent == null) {
                    continue;
                }
                final ContentValues values = new ContentValues();
                values.put("event_id", trackEvent.eventId);
                // readEvent maps 1 back to TRACK_EVENT_TYPE_RETRY and any other value to
                // TRACK_EVENT_TYPE_APPLICATION, so the round trip holds only while RETRY keeps
                // ordinal 1.
                values.put("track_event_type", trackEvent.eventType.ordinal());
                values.put("event_name", trackEvent.eventName);
                values.put("session_id", trackEvent.sessionId);
                values.put("event_status", trackEvent.eventStatus);
                values.put("event_priority", trackEvent.eventPriority);
                values.put("event_storage_time", trackEvent.eventStorageTime);
                values.put("is_hb", trackEvent.isHb);
                if (trackEvent.eventData != null) {
                    values.put("event_data", trackEvent.eventData.toString());
                }
                // replace overwrites a row that collides on a unique constraint instead of failing
                // on it.
                db.replace("zm_track", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    // Commits only if setTransactionSuccessful ran, otherwise rolls back; errors
                    // from ending the transaction are dropped.
                    db.endTransaction();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * A limitCount of 0 or less adds no LIMIT and returns every match, while 20 returns at most
     * the 20 newest. If readEvent throws part-way, the events read so far are still returned.
     */
    public final ArrayList<TrackEvent> queryEvents(int limitCount) {
        final ArrayList<TrackEvent> events = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM zm_track WHERE ");
        sql.append("event_status in (?,?) ");
        sql.append(" ORDER BY event_storage_time DESC");
        if (limitCount > 0) {
            sql.append(" LIMIT ").append(limitCount);
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (ObjectUtil.isNull(db) || !db.isOpen()) {
            return events;
        }
        // Status values are bound as arguments, and try-with-resources closes the cursor even if
        // reading throws.
        try (final Cursor cursor = db.rawQuery(sql.toString(),
                new String[]{String.valueOf(0), String.valueOf(3)})) {
            while (cursor != null && cursor.moveToNext()) {
                events.add(readEvent(cursor));
            }
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
        return events;
    }

    /**
     * Updates run in one transaction: a failure on any row, a null event included, rolls back all
     * of them. Rows at status 1 drop out of queryEvents until they are deleted or reset.
     */
    public final void markEventsSending(final ArrayList<TrackEvent> events) {
        SQLiteDatabase db = null;
        // Keeps endTransaction from running when beginTransaction was never reached.
        boolean began = false;
        try {
            db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isNull(db) || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            began = true;
            for (TrackEvent event : events) {
                final ContentValues values = new ContentValues();
                // status 1: event is being sent
                values.put("event_status", 1);
                db.update("zm_track", values, "event_id = ?", new String[]{event.eventId});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        } finally {
            if (began) {
                db.endTransaction();
            }
        }
    }

    public final void deleteEvents(final ArrayList<TrackEvent> events) {
        // An empty list returns early because it would yield the invalid clause event_id IN ().
        if (events.isEmpty()) {
            return;
        }
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isNull(db) || !db.isOpen()) {
                return;
            }
            final StringBuilder whereClause = new StringBuilder("event_id IN (");
            final String[] whereArgs = new String[events.size()];
            // Adds one placeholder per event: three events give event_id IN (?,?,?), with their
            // ids bound in the same order.
            for (int i = 0; i < events.size(); i++) {
                // String.valueOf binds a null eventId as the text null.
                whereArgs[i] = String.valueOf(events.get(i).eventId);
                whereClause.append("?");
                if (i < events.size() - 1) {
                    whereClause.append(",");
                }
            }
            whereClause.append(")");
            db.delete("zm_track", whereClause.toString(), whereArgs);
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
    }

    /**
     * Returns at once and the reset finishes later, so a query issued right after may still miss
     * those rows.
     */
    public final void resetSendingEventsAsync() {
        executor.submit(this::resetSendingEvents);
    }

    /**
     * Runs on the calling thread. Afterwards the rows match queryEvents again, since 0 is one of
     * its two statuses.
     */
    public final void resetSendingEvents() {
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isNull(db) || !db.isOpen()) {
                return;
            }
            // move events left in status 1 (sending) back to status 0
            ContentValues values = new ContentValues();
            values.put("event_status", 0);
            db.update("zm_track", values, "event_status = ?",
                    new String[]{String.valueOf(1)});
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
    }

    /**
     * Reads the current row without moving the cursor. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which queryEvents catches. Null or
     * empty event_data skips JSON parsing.
     */
    public static TrackEvent readEvent(final Cursor cursor) {
        final TrackEvent event = new TrackEvent();
        event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
        final int typeValue = cursor.getInt(cursor.getColumnIndexOrThrow("track_event_type"));
        event.eventType = typeValue != 1 ?
                TrackEventType.TRACK_EVENT_TYPE_APPLICATION : TrackEventType.TRACK_EVENT_TYPE_RETRY;
        event.eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name"));
        event.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
        event.eventStatus = cursor.getInt(cursor.getColumnIndexOrThrow("event_status"));
        event.isHb = cursor.getInt(cursor.getColumnIndexOrThrow("is_hb"));
        event.eventPriority = cursor.getInt(cursor.getColumnIndexOrThrow("event_priority"));
        event.eventStorageTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_storage_time"));
        final String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("event_data"));
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                event.eventData = new JSONObject(jsonString);
            } catch (JSONException e) {
                // keep the event without its data
            }
        }
        return event;
    }
}
