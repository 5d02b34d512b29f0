/*
 * Owns the SQLite file that stores ad campaigns and tracking events. getInstance lazily creates
 * one shared helper bound to the application context. onCreate builds the zm_campaign and zm_track
 * tables the first time the file is opened.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallania.sdk.ads.interstitialads.LogText;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class DravivanDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "dravivan_ad.db";
    public static final int DB_VERSION = 1;

    /**
     * Declared volatile so the double-checked lock in getInstance publishes a fully built helper
     * to other threads.
     */
    public static volatile DravivanDbHelper instance;

    public DravivanDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns null while no instance exists and context is null; once an instance is created,
     * later context arguments are ignored.
     */
    public static DravivanDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DravivanDbHelper.class) {
                if (instance == null && context != null) {
                    // The application context keeps the shared helper from holding on to an
                    // Activity.
                    instance = new DravivanDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // campaign_id is the primary key, so a plain insert of a second row with the same id
            // is rejected.
            String CREATE_ZM_CAMPAIGN = "CREATE TABLE IF NOT EXISTS zm_campaign ("
                    + "campaign_id TEXT PRIMARY KEY,"
                    + "unit_id TEXT NOT NULL,"
                    + "ad_type TEXT NOT NULL,"
                    + "ad_group_id TEXT NOT NULL,"
                    + "bundle TEXT NOT NULL,"
                    + "campaign_status INTEGER DEFAULT 0,"
                    + "extend_type INTEGER DEFAULT 0,"
                    + "create_time INTEGER," + "expire INTEGER," + "price REAL,"
                    + "campaign_data TEXT,"
                    + "is_hb INTEGER DEFAULT 0"
                    + ")";
            db.execSQL(CREATE_ZM_CAMPAIGN);
            String CREATE_ZM_TRACK = "CREATE TABLE IF NOT EXISTS zm_track ("
                    + "event_id TEXT PRIMARY KEY,"
                    + "track_event_type INTEGER DEFAULT 0,"
                    + "event_name TEXT NOT NULL DEFAULT '',"
                    + "session_id TEXT NOT NULL DEFAULT '',"
                    + "event_status INTEGER ,"
                    + "event_priority INTEGER,"
                    + "event_storage_time INTEGER,"
                    + "event_data TEXT NOT NULL,"
                    + "is_hb INTEGER DEFAULT 0"
                    + ")";
            db.execSQL(CREATE_ZM_TRACK);
        } catch (Exception e) {
            // Errors are logged rather than thrown, so opening the database does not fail here.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogText.concat("    >> [MATDBHelper] onCreate Failed: ", e));
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; raising DB_VERSION alone leaves both tables unchanged.
        DeveloperLog.LogD("MATDBHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
