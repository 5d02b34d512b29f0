/*
 * Creates and opens the SQLite database "vallania_ad.db" at schema version 1 and defines two
 * tables: zm_campaign, with one row per campaign_id, and zm_track, with one row per event_id.
 * Callers share one instance through getInstance. Tables are created only when the database handed
 * to onCreate is open and writable. onUpgrade only logs, so a version change leaves the existing
 * tables as they are.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class AdDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vallania_ad.db";

    /**
     * Shared instance, published through the volatile write in getInstance; it stays null until a
     * call passes a non-null context.
     */
    public static volatile AdDatabaseHelper mInstance;

    public AdDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static AdDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AdDatabaseHelper.class) {
                if (mInstance == null) {
                    // With a null context and no instance yet, nothing is created and null is
                    // returned. Storing the application context means the singleton does not keep
                    // the caller's own context.
                    if (context != null) {
                        mInstance = new AdDatabaseHelper(context.getApplicationContext());
                    }
                }
            }
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        boolean enable = false;
        try {
            // A null, closed or read-only database, or any exception from these checks, skips
            // table creation entirely.
            if (db != null &&
                    db.isOpen() &&
                    !db.isReadOnly()) {
                enable = true;
            }
        }
        catch (Exception e) {
        }
        if (!enable) {
            return;
        }
        try {
            // Failures are logged and rethrown, so a failed statement rolls back creation and it is
            // retried on the next open.
            db.execSQL("CREATE TABLE IF NOT EXISTS zm_campaign ("
                    + "campaign_id TEXT PRIMARY KEY,"
                    + "unit_id TEXT NOT NULL,"
                    + "ad_type TEXT NOT NULL,"
                    + "ad_group_id TEXT NOT NULL,"
                    + "bundle TEXT NOT NULL,"
                    + "campaign_status INTEGER DEFAULT 0,"
                    + "extend_type INTEGER DEFAULT 0,"
                    + "create_time INTEGER,"
                    + "expire INTEGER,"
                    + "price REAL,"
                    + "campaign_data TEXT,"
                    + "is_hb INTEGER DEFAULT 0"
                    + ")");

            // IF NOT EXISTS lets this run against a file that already has the tables without
            // failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS zm_track ("
                    + "event_id TEXT PRIMARY KEY,"
                    + "track_event_type INTEGER DEFAULT 0,"
                    + "event_name TEXT NOT NULL DEFAULT '',"
                    + "session_id TEXT NOT NULL DEFAULT '',"
                    + "event_status INTEGER ,"
                    + "event_priority INTEGER,"
                    + "event_storage_time INTEGER,"
                    + "event_data TEXT NOT NULL,"
                    + "is_hb INTEGER DEFAULT 0"
                    + ")");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [MATDBHelper] onCreate Failed: ", e));
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only logs the version pair; no table or column is altered, dropped or added.
        DeveloperLog.LogD("MATDBHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);

    }
}
