/*
 * Stores tracking events in the zm_track SQLite table and reads them back, opening the database
 * through the shared AdDatabaseHelper. saveEvents writes rows, and queryEvents and countEvents see
 * only rows whose event_status is 0 or 3. updateEventStatus sets chosen rows to 1, which hides
 * them from both queries until resetEventStatus turns every 1 back to 0 or deleteEvents removes
 * them. deleteOldestEvents trims by priority and age whatever the status. Database errors inside
 * each method's try block are logged and swallowed, so callers see an empty result, zero or no
 * change.
 */
package com.vallania.sdk.track.merge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdDatabaseHelper;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MergeTrackDao {
    public final AdDatabaseHelper dbHelper;

    public MergeTrackDao(Context context) {
        this.dbHelper = AdDatabaseHelper.getInstance(context);
    }

    /**
     * The list must hold TrackEvent objects; a wrong element type throws inside the try, so the
     * transaction ends unsuccessful and none of the batch is kept. Events with a null eventType
     * are skipped.
     */
    public final void saveEvents(ArrayList events) {
        if (events.isEmpty()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            //获取数据库实例
            db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            //开启事务
            db.beginTransaction();
            for (Object obj : events) {
                TrackEvent event = (TrackEvent) obj;
                if (event != null && event.eventType != null) {
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.eventId);
                    // The enum ordinal is stored, and readEvent maps a stored 1 to
                    // TRACK_EVENT_TYPE_RETRY and anything else to TRACK_EVENT_TYPE_APPLICATION, so
                    // reordering TrackEventType changes how saved rows read back.
                    values.put("track_event_type", event.eventType.ordinal());
                    values.put("event_name", event.eventName);
                    values.put("session_id", event.sessionId);
                    values.put("event_status", event.eventStatus);
                    values.put("event_priority", event.eventPriority);
                    values.put("event_storage_time", event.eventStorageTime);
                    values.put("is_hb", event.isHb);
                    // With no eventData the column is left out of the row, and readEvent then
                    // leaves eventData unset.
                    if (event.eventData != null) {
                        values.put("event_data", event.eventData.toString());
                    }
                    // replace behaves as INSERT OR REPLACE, so a row that collides with an
                    // existing one on a unique constraint overwrites it instead of failing.
                    db.replace("zm_track", null, values);
                }
            }
            //标记事务执行成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        } finally {
            // endTransaction without a prior setTransactionSuccessful rolls the whole batch back.
            // The inner catch also absorbs the error when no transaction was begun because the
            // early return ran.
            if (db != null) {
                try {
                    //关闭事务
                    db.endTransaction();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * A limit of 0 or less means no LIMIT clause; for example, 50 appends " LIMIT 50". Rows come
     * back highest priority first, and oldest first within one priority.
     */
    public final  ArrayList queryEvents(int limit) {
        ArrayList events = new ArrayList();
        try {
            //查询指定状态的事件对象
            String sql = "SELECT * FROM zm_track WHERE event_status in (?,?)  ORDER BY event_priority DESC, event_storage_time ASC";
            if (limit > 0) {
                sql += " LIMIT " + limit;
            }
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                return events;
            }
            // Only statuses 0 and 3 are selected; rows set to 1 by updateEventStatus stay out
            // until reset.
            String handleState = String.valueOf(0);
            String reported = String.valueOf(3);
            try (Cursor cursor = db.rawQuery(sql, new String[]{handleState, reported})) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // readEvent returns an event even when reading a column failed, so a
                        // partly filled event can still be added here.
                        events.add(readEvent(cursor));
                    }
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
        return events;
    }


    /**
     * Uses the same status filter as queryEvents, so the count matches what an unlimited query
     * would return; it stays 0 on any failure.
     */
    public final int countEvents() {
        int count = 0;
        try {
            //查询表中数据的个数
            String sql = "SELECT COUNT(*) FROM zm_track WHERE event_status in (?,?)";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db == null || !db.isOpen()) {
                return count;
            }
            String handleState = String.valueOf(0);
            String reported = String.valueOf(3);
            try (Cursor cursor = db.rawQuery(sql, new String[]{handleState, reported})) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
        return count;
    }

    /**
     * Every update runs in one transaction, so a failure part way leaves all statuses unchanged.
     * Rows are matched by event_id alone.
     */
    public final void updateEventStatus(ArrayList events) {
        if (events.isEmpty()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            db.beginTransaction();
            for (Object obj : events) {
                TrackEvent event = (TrackEvent) obj;
                if (event != null) {
                    ContentValues values = new ContentValues();
                    values.put("event_status", 1);
                    String whereClause = "event_id = ?";
                    String[] whereArgs = new String[]{event.eventId};
                    db.update("zm_track", values, whereClause, whereArgs);
                }
            }
            //标记事务执行成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    //关闭事务
                    db.endTransaction();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Builds one placeholder per event, so three events give "event_id IN (?,?,?)", and removes
     * them in a single delete without a transaction. A null element throws before the delete runs,
     * so nothing is removed.
     */
    public final void deleteEvents(ArrayList events) {
        if (events.isEmpty()) {
            return;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            StringBuilder sqlBuilder = new StringBuilder();
            String[] whereArgs = new String[events.size()];
            sqlBuilder.append("event_id").append(" IN (");
            for (int i = 0; i < events.size(); i++) {
                whereArgs[i] = String.valueOf(((TrackEvent) events.get(i)).eventId);
                sqlBuilder.append("?");
                if (i < events.size() - 1) {
                    sqlBuilder.append(",");
                }
            }
            sqlBuilder.append(")");
            //执行删除操作
            db.delete("zm_track", sqlBuilder.toString(), whereArgs);
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
    }

    /**
     * Ignores status entirely: with countToDelete 10, the ten rows with the lowest priority go,
     * oldest first among equal priorities. The count is concatenated into the SQL as an int, and
     * values of 0 or less do nothing.
     */
    public final void deleteOldestEvents(int countToDelete) {
        if (countToDelete <= 0) {
            return;
        }
        try {
            //删除表中优先级最低和存储时间较早的事件对象
            String deleteSQL = "DELETE FROM zm_track WHERE event_id IN ( SELECT event_id FROM zm_track ORDER BY event_priority ASC, event_storage_time ASC LIMIT "
                    + countToDelete + ")";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            //执行删除操作
            db.execSQL(deleteSQL);
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
    }

    /**
     * Turns every row marked 1 back to 0 in one update, so events marked by updateEventStatus
     * become visible to queryEvents and countEvents again.
     */
    public final void resetEventStatus() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("event_status", 0);
            String whereClause = "event_status = ?";
            String status = String.valueOf(1);
            db.update("zm_track", values, whereClause, new String[]{status});
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
    }

    /**
     * Copies each column into a new TrackEvent in order; getColumnIndexOrThrow throws if a column
     * is missing, which stops the copying but still returns the event with the fields read so far.
     */
    public static TrackEvent readEvent(Cursor cursor) {
        TrackEvent event = new TrackEvent();
        try {
            event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
            event.eventType = cursor.getInt(cursor.getColumnIndexOrThrow("track_event_type")) == 1 ? TrackEventType.TRACK_EVENT_TYPE_RETRY : TrackEventType.TRACK_EVENT_TYPE_APPLICATION;
            event.eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name"));
            event.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
            event.eventStatus = cursor.getInt(cursor.getColumnIndexOrThrow("event_status"));
            event.isHb = cursor.getInt(cursor.getColumnIndexOrThrow("is_hb"));
            event.eventPriority = cursor.getInt(cursor.getColumnIndexOrThrow("event_priority"));
            event.eventStorageTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_storage_time"));
            String data = cursor.getString(cursor.getColumnIndexOrThrow("event_data"));
            if (!TextUtils.isEmpty(data)) {
                // Malformed JSON throws here, after every other field is set, so only eventData
                // stays unset.
                event.eventData = new JSONObject(data);

            }
        } catch (Exception e) {
            DeveloperLog.LogD("MergeTrackDao", e.getMessage());
        }
        return event;
    }
}
