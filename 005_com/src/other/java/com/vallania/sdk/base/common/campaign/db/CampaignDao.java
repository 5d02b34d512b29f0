/*
 * Stores ad responses in the SQLite table zm_campaign, one row per campaign, with the full
 * response serialized as JSON in campaign_data next to the columns used for filtering: unit_id,
 * campaign_status, create_time, expire and price. insertCampaign writes rows, and the query
 * methods rebuild AdResponse objects from campaign_data in descending price order. The per-unit
 * queries keep only rows with status 1 whose create_time plus expire is still after the current
 * time. updateCampaignStatus changes a row's status, and deleteCampaignsByUnit removes a unit's
 * rows that have status 2 or have expired.
 */
package com.vallania.sdk.base.common.campaign.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdDatabaseHelper;
import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Synchronous methods run on the caller's thread. The Async variants queue work on one
 * single-thread executor, so those tasks run in submission order.
 */
public final class CampaignDao {
    public final AdDatabaseHelper dbHelper;
    /**
     * Each CampaignDao builds its own executor, so the submission-order guarantee holds only among
     * async calls made through the same instance.
     */
    public final ExecutorService executor;

    public CampaignDao(Context ctx) {
        this.dbHelper = AdDatabaseHelper.getInstance(ctx);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * An empty campaignId returns before the database is touched. Otherwise every row with that
     * campaign_id gets the new status, and only status 1 stays visible to the per-unit queries
     * while status 2 marks the row for deleteCampaignsByUnit.
     */
    public void updateCampaignStatus(int campaignStatus, String campaignId) {
        if (TextUtils.isEmpty(campaignId)) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            // Returns silently when no open database is available.
            if ((db = dbHelper.getWritableDatabase()) == null || !db.isOpen()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("campaign_status", campaignStatus);
            db.beginTransaction();
            db.update("zm_campaign", values, "campaign_id = ?", new String[]{campaignId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            // Ending the transaction commits only if setTransactionSuccessful was reached.
            // Otherwise the update is rolled back.
            if (Checks.isValid(db)) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    DeveloperLog.LogD("CampaignDao", "Transaction end error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns rows for the unit that have status 1 and are not yet expired, highest price first. A
     * pageSize of 0 or less means no limit. On error the rows read so far are returned.
     */
    public ArrayList<AdResponse> queryValidCampaigns(final int pageSize, String unitId) {
        ArrayList<AdResponse> CampaignList = new ArrayList<>();
        // The expiry test compares create_time + expire with this millisecond time, and
        // insertCampaign stores expire in milliseconds. For example, create_time 1000 with expire
        // 60 s, stored as 60000, stays live while the current time is below 61000.
        long currTime = System.currentTimeMillis();
        StringBuilder sqlBuilder = new StringBuilder();
        // Only unitId is bound as a parameter; the status value and the current time are written
        // into the SQL text as literals.
        sqlBuilder.append("SELECT * FROM ")
                .append("zm_campaign")
                .append(" WHERE ")
                .append("unit_id")
                .append(" = ? ")
                .append(" AND ")
                .append("campaign_status")
                .append(" = ")
                .append(1)
                .append(" AND (")
                .append("create_time")
                .append(" + ")
                .append("expire")
                .append(") > ")
                .append(currTime);
        sqlBuilder.append(" ORDER BY price DESC");
        sqlBuilder.append(pageSize > 0 ? HttpStatusMessages.formatLimit(pageSize, " LIMIT ") : "");
        String sql = sqlBuilder.toString();
        Cursor cursor = null;
        try {
            SQLiteDatabase db;
            // A missing or closed database gives an empty list rather than an error.
            if ((db = dbHelper.getReadableDatabase()) == null || !db.isOpen()) {
                return CampaignList;
            }
            cursor = db.rawQuery(sql, new String[]{unitId});
            // Rows are appended in cursor order, so index 0 holds the highest-priced campaign.
            while (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                CampaignList.add(AdResponse.toAdResponse(json));
            }
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return CampaignList;
    }

    /**
     * An empty unitId returns without calling the listener at all. Results arrive on the executor
     * thread, at most 10 rows.
     */
    public void queryValidCampaignsAsync(String unitId, CampaignInsertListener listener) {
        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        int pageSize = 10;
        // queryValidCampaigns catches its own exceptions and returns a partial or empty list. For
        // that reason onError here is reached mainly when listener.onSuccess itself throws.
        executor.submit(() -> {
            try {
                ArrayList<AdResponse> list = queryValidCampaigns(pageSize, unitId);
                listener.onSuccess(list);
            } catch (Exception e) {
                listener.onError(e);
            }
        });
    }

    /**
     * Applies the same unit, status 1 and expiry filter as queryValidCampaigns, and also drops any
     * campaign_id in excluded. A null or empty excluded list adds no NOT IN clause.
     */
    public ArrayList<AdResponse> queryValidCampaignsExcluding(
            String unitId,
            List<String> excluded,
            int limit
    ) {
        ArrayList<AdResponse> result = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // unitId must be the first element because it binds to the first ? in the WHERE clause,
        // before any excluded-id placeholders.
        args.add(unitId);

        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * FROM ").append("zm_campaign");
            sql.append(" WHERE ").append("unit_id").append(" = ? ");
            sql.append(" AND ").append("campaign_status").append(" = ").append(1);
            if (excluded != null && !excluded.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                // One placeholder is added per excluded id, appended to args right after unitId so
                // they bind in order. For example, 3 ids give "?,?,?".
                for (int i = 0; i < excluded.size(); i++) {
                    if (i > 0) placeholders.append(",");
                    placeholders.append("?");
                    args.add(excluded.get(i));
                }
                sql.append(" AND ")
                        .append("campaign_id").append(" NOT IN (")
                        .append(placeholders).append(") ");
            }
            long now = System.currentTimeMillis();
            // The time is a literal rather than a placeholder, so it does not disturb the order of
            // args.
            sql.append(" AND (").append("create_time").append(" + ").append("expire").append(") > ").append(now);
            sql.append(" ORDER BY ").append("price").append(" DESC");
            // A limit of 0 or less adds no LIMIT clause.
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            String finalSql = sql.toString();
            DeveloperLog.LogD("CampaignDao", "getValidCampaignsByPriceWithUnInclude : sql = " + finalSql);
            SQLiteDatabase db;
            if ((db = dbHelper.getReadableDatabase()) == null || !db.isOpen()) {
                return result;
            }
            // The args list becomes the bind array in order: unitId first, then each excluded id.
            cursor = db.rawQuery(finalSql, args.toArray(new String[0]));
            while (cursor != null && cursor.moveToNext()) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                result.add(AdResponse.toAdResponse(json));
            }

        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }


    /**
     * Deletes the unit's rows with status 2 or an expired lifetime. Rows with any other status
     * that are still within their lifetime are kept.
     */
    public void deleteCampaignsByUnit(String unitId) {
        // Queries keep rows with create_time + expire strictly greater than now, and this delete
        // removes rows strictly less. A row whose sum equals the current time exactly is neither
        // returned nor deleted.
        String sql = "DELETE FROM "
                + "zm_campaign"
                + " WHERE "
                + "unit_id"
                + " = ?"
                + " AND ("
                + "campaign_status"
                + " = "
                + 2
                + " OR ("
                + "create_time"
                + " + "
                + "expire"
                + ") < "
                + System.currentTimeMillis()
                + ")";
        try {
            SQLiteDatabase db;
            if ((db = dbHelper.getWritableDatabase()) == null || !db.isOpen()) {
                return;
            }
            // Failures are only logged, and the caller is not told how many rows were removed.
            db.execSQL(sql, new Object[]{unitId});
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        }
    }

    /**
     * Returns 0 for null input, a missing database, or an exception. Otherwise it returns the
     * value of replace, which is -1 when the write fails.
     */
    public long insertCampaign(AdResponse campaign) {
        if (campaign == null) {
            return 0;
        }
        try {
            SQLiteDatabase db;
            if ((db = dbHelper.getWritableDatabase()) == null || !db.isOpen()) {
                return 0;
            }
            ContentValues values = new ContentValues();
            // The campaign_id column is filled from the request id. An empty request id gets a
            // random UUID, so such rows cannot later be found by updateCampaignStatus using the
            // request id.
            String campaignId = campaign.getRequestId();
            if (TextUtils.isEmpty(campaignId))
                campaignId = UUID.randomUUID().toString();
            values.put("campaign_id", campaignId);
            values.put("is_hb", campaign.isHB());
            values.put("unit_id", campaign.getAdUnitId());
            values.put("ad_type", campaign.getAdType());
            values.put("ad_group_id", campaign.getAdGroupId());
            values.put("bundle", campaign.getBundle());
            // The stored status decides visibility: only rows saved with status 1 come back from
            // queryValidCampaigns and queryValidCampaignsExcluding.
            values.put("campaign_status", campaign.getStatus());
            values.put("extend_type", campaign.getExtendType());
            values.put("create_time", campaign.getCreateTime());
            // Converts expire from seconds to milliseconds. For example, 3600 becomes 3600000.
            values.put("expire", campaign.getExpire() * 1000);
            values.put("price", campaign.getPrice());
            String jsonStr = AdResponse.toJsonString(campaign);
            // When serialization yields nothing, campaign_data is left unset and the query methods
            // cannot rebuild this row.
            if (!TextUtils.isEmpty(jsonStr)) {
                values.put("campaign_data", jsonStr.toString());
            }
            // SQLiteDatabase.replace returns the new row id, or -1 if the write fails.
            long result = db.replace("zm_campaign", null, values);
            return result;

        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        }
        return 0;
    }

    public void insertCampaignAsync(AdResponse campaign, CampaignInsertListener listener) {
        // The insert runs on this DAO's single executor thread, so a later
        // queryValidCampaignsAsync on the same instance sees the row. The listener is called on
        // that thread.
        executor.submit(() -> {
            try {
                long result = insertCampaign(campaign);
                // Catches both 0 and -1 from insertCampaign.
                if (result <= 0) {
                    listener.onError(new Throwable("Campaign inserted failed, error: no adResponse inserted !"));
                    return;
                }
                listener.onSuccess(result);
            } catch (Throwable throwable) {
                listener.onError(throwable);
            }
        });
    }

    /**
     * Ignores unit, status and expiry. Every row is returned by price, limited only when size is
     * greater than 0.
     */
    public ArrayList<AdResponse> queryAllCampaigns(final int size) {
        // The SQL has no placeholders, so rawQuery receives null selection arguments. The optional
        // limit is appended in the same way as in queryValidCampaigns.
        ArrayList<AdResponse> list = new ArrayList<>();
        String sql = "SELECT * FROM zm_campaign ORDER BY price DESC" + (size > 0 ? HttpStatusMessages.formatLimit(size, " LIMIT ") : "");
        Cursor cursor = null;
        try {
            SQLiteDatabase db;
            if ((db = dbHelper.getReadableDatabase()) == null || !db.isOpen()) {
                return list;
            }
            cursor = db.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                String jsonStr = cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"));
                list.add(AdResponse.toAdResponse(jsonStr));
            }
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }
}
