/*
 * Persists ad responses in a SQLite campaign table and reads them back ordered by price, highest
 * first. A row counts as valid when its campaign_status is 1 and create_time plus expire is later
 * than the current System.currentTimeMillis() value. insertCampaign stores expire multiplied by
 * 1000 for that comparison, and deleteInvalidCampaigns removes rows with status 2 or a passed
 * expiry. Each method catches and logs its exceptions rather than throwing, leaving an empty or
 * partly filled list, or 0 for inserts. getValidCampaignsAsync and insertCampaignAsync hand their
 * results to a CampaignQueryCallback from the executor thread, not the caller's.
 */
package com.vallania.sdk.base.common.campaign.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.common.AdDatabaseHelper;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DAO for the {@code zm_campaign} table. Each campaign is stored with its
 * full {@link AdResponse} JSON in {@code campaign_data}. The async variants
 * run on a single-threaded {@link #executor}.
 */
public final class CampaignDao {

    private static final String TAG = "CampaignDao";
    /**
     * Source of the database for every call; each method fetches a readable or writable handle
     * from it and returns early if the handle is empty or closed.
     */
    public final AdDatabaseHelper dbHelper;
    /**
     * Single thread, so async inserts and queries run one at a time in submission order, never
     * concurrently with each other.
     */
    public final ExecutorService executor;


    public CampaignDao(Context context) {
        this.dbHelper = AdDatabaseHelper.getInstance(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    // Sets campaign_status on the row whose campaign_id matches.
    public final void updateCampaignStatus(int status, String adUnitId) {
        // An empty id does nothing; no row is touched.
        if (TextUtils.isEmpty(adUnitId)) return;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isEmpty(db) || !db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("campaign_status", status);
            String whereClause = "campaign_id = ?";
            String[] whereArgs = new String[]{adUnitId};
            db.beginTransaction();
            db.update("zm_campaign", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        } finally {
            // If update throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // change back. This block is also reached after the not-open early return, with no
            // transaction begun; anything endTransaction throws is logged, not rethrown.
            if (!ObjectUtil.isEmpty(db)) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    DeveloperLog.LogD(TAG, "Transaction end error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the other queries, no unit, status or expiry filter applies, so expired and status-2
     * rows are included. Count 3 produces "... ORDER BY price DESC LIMIT 3", and count 0 or below
     * means no limit.
     */
    public final ArrayList<AdResponse> getTopCampaigns(int count) {
        ArrayList<AdResponse> adsList = new ArrayList<>();
        String orderBy = "price DESC";
        String sql = "SELECT * FROM zm_campaign" +
                " ORDER BY " + orderBy +
                (count > 0 ? " LIMIT " + count : "");
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (ObjectUtil.isEmpty(db)) return adsList;
            if (!db.isOpen()) return adsList;

            Cursor cursor = db.rawQuery(sql, null);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    // A missing campaign_data column throws; the finally closes the cursor, and
                    // the outer catch leads to returning the rows read so far.
                    String campaignJson = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                    AdResponse campaign = AdResponse.toAdResponse(campaignJson);
                    adsList.add(campaign);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        }
        return adsList;
    }

    public final void deleteInvalidCampaigns(String adUnitId) {
        long currentTime = System.currentTimeMillis();
        // Deletes the unit's rows that have status 2 or whose expiry sum is below now. For
        // example, create_time 1000 and expire 500 at time 1600 give 1500 < 1600, so the row goes.
        // A sum exactly equal to now is neither deleted here nor returned by the valid queries,
        // which use >.
        String orderBy = "campaign_status = 2 OR (create_time + expire) < "
                + currentTime;
        String sql = "DELETE FROM zm_campaign" +
                " WHERE unit_id = ?" +
                " AND (" + orderBy + ")";
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (ObjectUtil.isEmpty(db)) return;
            if (!db.isOpen()) return;
            // The unit id is bound as the single parameter; the timestamp is written into the SQL
            // text.
            db.execSQL(sql, new Object[]{adUnitId});
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        }
    }

    /**
     * Loads up to 10 valid campaigns of the unit on the executor and passes
     * the list to the callback, or the exception on failure.
     */
    public final void getValidCampaignsAsync(String adUnitId, final CampaignQueryCallback callback) {
        // An empty id returns without invoking either callback method.
        if (TextUtils.isEmpty(adUnitId)) return;
        executor.submit(() -> {
            try {
                ArrayList<AdResponse> result = queryValidCampaigns(10, adUnitId);
                // queryValidCampaigns logs its own errors and returns a list, so an exception
                // reaching the catch below can come from onSuccess itself, which then also
                // triggers onFailure on the same callback.
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Returns the unit's valid rows, highest price first, up to limit rows when limit is positive;
     * the unit id in app is bound as a parameter, e.g. limit 10 ends the SQL with "LIMIT 10".
     */
    public final ArrayList<AdResponse> queryValidCampaigns(int limit,String app) {
        ArrayList<AdResponse> adsList = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        String orderBy = "price DESC";

        String sql = "SELECT * FROM zm_campaign" +
                " WHERE unit_id = ? " +
                " AND campaign_status = 1" +
                " AND (create_time + expire) > " + currentTime +
                " ORDER BY " + orderBy +
                (limit > 0 ? " LIMIT " + limit : "");

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (ObjectUtil.isEmpty(db)) return adsList;
            if (!db.isOpen()) return adsList;
            Cursor cursor = db.rawQuery(sql, new String[]{app});
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String campaignJson = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                    AdResponse campaign = AdResponse.toAdResponse(campaignJson);
                    adsList.add(campaign);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        }
        return adsList;
    }

    /**
     * Same validity rules as queryValidCampaigns, but the first argument is matched against
     * unit_id and the listed campaign ids are left out.
     */
    public final ArrayList<AdResponse> getValidCampaignsExcluding(String adType, List<String> filteredAdUnitIds, int limit) {
        String tc = "zm_campaign";
        String ai = "unit_id";
        String cs = "campaign_status";
        String ci = "campaign_id";

        String so = "price";
        String sortOrderASC = " DESC";

        ArrayList<AdResponse> result = new ArrayList<>();
        ArrayList<String> selectionArgList = new ArrayList<>();
        // The unit argument goes first because its placeholder comes first in the SQL; the
        // exclusion ids are appended after it in the same order as their placeholders.
        selectionArgList.add(adType);
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ").append(tc);

            sql.append(" WHERE ").append(ai).append(" = ? ");
            sql.append(" AND ").append(cs).append(" = ").append(1);

            // Exclude the given campaign ids
            if (filteredAdUnitIds != null && !filteredAdUnitIds.isEmpty()) {
                StringBuilder inClause = new StringBuilder();
                // One placeholder per id, comma-separated: ids a, b and c give NOT IN (?,?,?) with
                // arguments [adType, a, b, c]. A null or empty list adds no clause.
                for (int i = 0; i < filteredAdUnitIds.size(); i++) {
                    if (i > 0) inClause.append(",");
                    inClause.append("?");
                    selectionArgList.add(filteredAdUnitIds.get(i));
                }
                sql.append(" AND ").append(ci).append(" NOT IN (").append(inClause).append(") ");
            }

            // Check expiration
            long currentTime = System.currentTimeMillis();
            sql.append(" AND (").append("create_time").append(" + ")
                    .append("expire").append(") > ").append(currentTime);

            // Order and limit
            sql.append(" ORDER BY ").append(so).append(sortOrderASC);
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            DeveloperLog.LogD(TAG, "getValidCampaignsByPriceWithUnInclude : sql = " + sql);

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (ObjectUtil.isEmpty(db))
                return result;
            if (!db.isOpen()) return result;

            // toArray(new String[0]) yields a String[] sized to the collected arguments.
            Cursor cursor = db.rawQuery(sql.toString(), selectionArgList.toArray(new String[0]));
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String campaignJson = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                    AdResponse campaign = AdResponse.toAdResponse(campaignJson);
                    result.add(campaign);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Inserts the campaign on the executor. A non-positive row id is reported
     * as an error; otherwise the row id is passed to the callback.
     */
    public final void insertCampaignAsync(AdResponse campaign, final CampaignQueryCallback callback) {
        executor.submit(() -> {
            try {
                long newId = insertCampaign(campaign);
                // insertCampaign returns 0 for an empty campaign, a missing or closed database, or
                // an exception, and replace returns -1 on error, so both cases fail this check.
                if (newId <= 0) {
                    callback.onFailure(new Throwable("Campaign inserted failed, error: no adResponse inserted !"));
                    return;
                }
                callback.onSuccess(newId);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public final long insertCampaign(AdResponse campaign) {
        // An empty campaign stores nothing and reports 0.
        if (ObjectUtil.isEmpty(campaign)){
            return 0L;
        }
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (ObjectUtil.isEmpty(database)){
                return 0L;
            }
            if (!database.isOpen()){
                return 0L;
            }
            ContentValues values = new ContentValues();
            String requestId = campaign.getRequestId();
            // Without a request id, a random UUID becomes campaign_id, so such campaigns get
            // distinct ids rather than replacing one another.
            if (TextUtils.isEmpty(requestId)) {
                requestId = UUID.randomUUID().toString();
            }
            values.put("campaign_id", requestId);
            values.put("is_hb", campaign.isHB());
            values.put("unit_id", campaign.getAdUnitId());
            values.put("ad_type", campaign.getAdType());
            values.put("ad_group_id", campaign.getAdGroupId());
            values.put("bundle", campaign.getBundle());
            values.put("campaign_status", campaign.getStatus());
            values.put("extend_type",campaign.getExtendType());
            values.put("create_time", campaign.getCreateTime());
            // Stored times 1000, e.g. 3600 becomes 3600000, because the queries add it to
            // create_time and compare the sum with System.currentTimeMillis().
            values.put("expire", campaign.getExpire() * 1000);
            values.put("price", campaign.getPrice());
            String campaignJsonStr = AdResponse.toJsonString(campaign);
            // An empty JSON string leaves campaign_data out of the values, while the readers parse
            // that column for every row they return.
            if (!TextUtils.isEmpty(campaignJsonStr)) {
                values.put("campaign_data", campaignJsonStr.toString());
            }
            // replace inserts the row, or replaces an existing one that conflicts under the
            // table's constraints, and returns the new row id or -1 on error.
            return database.replace("zm_campaign", null, values);
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, e.getMessage());
        }
        return 0L;
    }
}
