/*
 * Owns the SDK's SQLite database through SQLiteOpenHelper as a lazily created process-wide
 * instance. On first creation it builds two tables, zm_campaign keyed by campaign_id and zm_track
 * keyed by event_id, both with an is_hb flag defaulting to 0. The schema is at version 1, and an
 * upgrade only logs the version change.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class AdDatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "vallania_ad.db";

    /**
     * It is volatile so the double-checked locking in getInstance publishes a fully built helper
     * to other threads.
     */
    public static volatile AdDatabaseHelper instance;

    public AdDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Returns null while no instance exists and no context is given
    public static AdDatabaseHelper getInstance(Context context) {
        // The unlocked check skips the lock once the instance exists, and the locked re-check
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (AdDatabaseHelper.class) {
                if (instance == null && context != null) {
                    // Only the application context is kept, so the long-lived instance does not
                    // hold on to the caller's context.
                    instance = new AdDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates tables only on an open, writable database; if creation fails, the error is
        // logged and rethrown.
        if (db != null && isDbValid(db)) {
            try {
                String createCampaignTb = "CREATE TABLE IF NOT EXISTS zm_campaign (campaign_id TEXT PRIMARY KEY,unit_id TEXT NOT NULL,ad_type TEXT NOT NULL,ad_group_id TEXT NOT NULL,bundle TEXT NOT NULL,campaign_status INTEGER DEFAULT 0,extend_type INTEGER DEFAULT 0,create_time INTEGER,expire INTEGER,price REAL,campaign_data TEXT,is_hb INTEGER DEFAULT 0)";
                db.execSQL(createCampaignTb);
                String createTrackTb = "CREATE TABLE IF NOT EXISTS zm_track (event_id TEXT PRIMARY KEY,track_event_type INTEGER DEFAULT 0,event_name TEXT NOT NULL DEFAULT '',session_id TEXT NOT NULL DEFAULT '',event_status INTEGER ,event_priority INTEGER,event_storage_time INTEGER,event_data TEXT NOT NULL,is_hb INTEGER DEFAULT 0)";
                db.execSQL(createTrackTb);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [MATDBHelper] onCreate Failed: ", e));
                // SQLiteOpenHelper runs onCreate inside a transaction, so rethrowing rolls it back
                // and the open fails rather than leaving a half-built schema.
                throw e;
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration runs, so the tables stay as onCreate made them.
        DeveloperLog.LogD("MATDBHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Any exception thrown while checking the database is treated as not valid, so onCreate then
     * skips table creation.
     */
    private boolean isDbValid(SQLiteDatabase db){
        boolean isValid = false;
        try {
            if (db != null && db.isOpen() && !db.isReadOnly()) {
                isValid = true;
            }
        } catch (Exception ignored) {
        }
        return isValid;
    }
}
