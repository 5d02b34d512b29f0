/*
 * Stores tracking events in the zm_track table and moves them through numeric status values.
 * insertEvent inserts or replaces one row per event. queryPendingEvents reads up to 100 rows with
 * status 0 or 3 and rebuilds them with cursorToEvent. updateEventStatus sets a new status on a
 * list of rows in one transaction. resetStatus turns rows with status 1 back to 0, either directly
 * or on the background thread through resetStatusAsync. Every database method returns quietly when
 * the database is null or not open, and logs exceptions instead of throwing them.
 */
package com.vallania.sdk.track.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.DatabaseHelper;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.RetryPolicy;
import com.vallania.sdk.track.TrackEvent;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟踪数据的本地持久化
 */
public final class TrackDao {

    /**
     * 本地持久化存储对象
     */
    public final DatabaseHelper dbHelper;

    /**
     * 线程池ExecutorService，以单线程的方式执行操作
     */
    public final ExecutorService executor;

    public TrackDao(Context context) {
        //在指定的上下文环境中初始化该数据库的实例
        dbHelper = DatabaseHelper.getInstance(context);
        // A single-thread executor runs submitted tasks one at a time in submission order, so
        // queued resets never overlap each other.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 将游标转换成事件
     * @param cursor 需要转换的游标
     * @return 事件
     */
    public static TrackEvent cursorToEvent(final Cursor cursor) {
        final TrackEvent event = new TrackEvent();
        //获得列索引的值
        event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
        // The stored type is the enum ordinal written by insertEvent, or the 1 written by
        // updateEventStatus. A value of 1 maps to TRACK_EVENT_TYPE_RETRY, and every other value,
        // including 0, maps to TRACK_EVENT_TYPE_APPLICATION.
        int storageType = cursor.getInt(cursor.getColumnIndexOrThrow("track_event_type"));
        if (storageType != 1) {
            event.eventType = RetryPolicy.TRACK_EVENT_TYPE_APPLICATION;
        } else {
            event.eventType = RetryPolicy.TRACK_EVENT_TYPE_RETRY;
        }
        event.eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name"));
        event.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
        event.eventStatus = cursor.getInt(cursor.getColumnIndexOrThrow("event_status"));
        event.isHb = cursor.getInt(cursor.getColumnIndexOrThrow("is_hb"));
        event.eventPriority = cursor.getInt(cursor.getColumnIndexOrThrow("event_priority"));
        event.storageTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_storage_time"));
        // A null or empty event_data leaves eventData unset. Text that is not valid JSON is
        // dropped silently, so the event is still returned, only without its data.
        String data = cursor.getString(cursor.getColumnIndexOrThrow("event_data"));
        if (!TextUtils.isEmpty(data)) {
            try {
                event.eventData = new JSONObject(data);
            } catch (JSONException ignored) {
            }
        }
        return event;
    }

    /**
     * 将TrackEvent对象中的数据插入到数据库（相当于缓存）
     *
     * @param trackEvent 需要插入的事件对象
     */
    // 会涉及并发操作，使用 synchronized 关键字确保同一时刻只有一个线程可以执行插入操作，防止多线程同时写入导致的数据问题
    public synchronized void insertEvent(TrackEvent trackEvent) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 检查db非空
        if (ObjectUtil.isNull(db)) {
            return;
        }
        // 检查数据库的状态是否可用
        if (!db.isOpen()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("event_id", trackEvent.eventId);
            // The type is stored as the enum ordinal that cursorToEvent reads back, so reordering
            // the enum constants changes how rows already stored are read.
            values.put("track_event_type", trackEvent.eventType.ordinal());
            values.put("event_name", trackEvent.eventName);
            values.put("session_id", trackEvent.sessionId);
            values.put("event_status", trackEvent.eventStatus);
            values.put("event_priority", trackEvent.eventPriority);
            values.put("event_storage_time", trackEvent.storageTime);
            values.put("is_hb", trackEvent.isHb);
            // When eventData is null the event_data column is not set in this insert or replace.
            if (trackEvent.eventData != null) {
                values.put("event_data", trackEvent.eventData.toString());
            }
            // 用于向数据库中插入或替换数据。如果数据库中已经存在具有相同主键值的记录，该方法将会替换该记录；如果不存在，则插入新的记录
            db.replace("zm_track", null, values);
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
    }

    /**
     * 查询状态为0和3的事件，最多返回前100条
     *
     * @return List<TrackEvent> 返回List<TrackEvent>，按存储时间降序排列的事件列表
     */
    public ArrayList<TrackEvent> queryPendingEvents() {
        ArrayList<TrackEvent> events = new ArrayList<>();

        // Only rows with status 0 or 3 are returned. With the newest-first order and LIMIT 100,
        // any rows past the first 100 are left for a later query.
        String queryTrackEventMeta = "SELECT * FROM zm_track WHERE event_status in (?,?) " +
            " ORDER BY event_storage_time DESC" +
            " LIMIT 100";
        // 将db赋值为可读的数据库实例
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 检查 db 是否为空
        if (ObjectUtil.isNull(db)) {
            return events;
        }
        // 检查 db 是否是打开状态
        if (!db.isOpen()) {
            return events;
        }
        // try-with-resources 自动关闭所开的资源
        try (Cursor cursor = db.rawQuery(queryTrackEventMeta,
            new String[]{String.valueOf(0), String.valueOf(3)})) {
            // 检查获取的游标是否不为 null 并且能够移动到下一条记录
            while (cursor != null && cursor.moveToNext()) {
                TrackEvent trackEvent = cursorToEvent(cursor);
                events.add(trackEvent);
            }
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
        return events;
    }

    /**
     * 更新数据库中存储的追踪事件数据
     * @param  list 需要更新的TrackEvent列表
     * @param status 更新的事件状态值
     */
    public void updateEventStatus(ArrayList<TrackEvent> list, int status) {
        // db starts null and began stays false until beginTransaction has run, so the finally
        // block only ends a transaction that was actually started, including after an early
        // return.
        SQLiteDatabase db = null;
        boolean began = false;
        try {
            db = dbHelper.getReadableDatabase();
            if (ObjectUtil.isNull(db)) {
                return;
            }
            // 检查当前数据库状态是否可用
            if (!db.isOpen()) {
                return;
            }
            db.beginTransaction();
            began = true;
            for (TrackEvent trackEvent : list) {
                ContentValues values = new ContentValues();
                values.put("event_status", status);
                // Status 3 also sets the row's type to 1, which cursorToEvent reads back as
                // TRACK_EVENT_TYPE_RETRY.
                if (status == 3) {
                    values.put("track_event_type", 1);
                }
                db.update("zm_track",values,
                    "event_id = ?", new String[] { trackEvent.eventId });
                }
                // Only reached when every update ran without throwing. If one update throws,
                // endTransaction runs without this mark and all updates for the list are rolled
                // back. An empty list commits nothing.
                db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        } finally {
            if (began) {
                db.endTransaction();
            }
        }
    }
    /**
     * 异步重置事件的状态
     */
    public void resetStatusAsync() {
        // Returns at once, and the reset runs later on the single executor thread. The Future from
        // submit is discarded, so callers cannot wait for the reset or see whether it failed.
        executor.submit(this::resetStatus);  // 异步重置发送状态为0
    }

    /**
     * 将状态为1的事件重置为0
     */
    public void resetStatus() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (ObjectUtil.isNull(db)) {
                return;
            }
            if (!db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("event_status", 0);
            // Only rows whose status is exactly 1 change. Rows with status 0, 3 or any other value
            // are left untouched.
            db.update("zm_track", values,
                "event_status = ?", new String[] { String.valueOf(1) });
        } catch (Exception e) {
            DeveloperLog.LogD("TrackDao", e.getMessage());
        }
    }
}
