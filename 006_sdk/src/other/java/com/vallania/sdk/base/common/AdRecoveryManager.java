/*
 * Restores cached ad responses from the local campaign database into the session queue of an
 * AdController, and reports what it finds through logs and track events. recoverFromDatabase and
 * checkDatabaseAsync hand their work to one single-thread executor, while
 * recoverAdFromDatabaseSync runs on the caller's thread. Both recovery paths end in recoveryImpl,
 * which fetches stored responses the controller does not yet hold (queryValidAds) and turns the
 * ready ones into enqueued sessions (convertAdsToSessions). The volatile recovering flag, claimed
 * under the instance lock, lets one recovery run at a time, and a second caller gets false at once
 * rather than waiting. The static checkDatabase only counts unexpired and ready rows and changes
 * no queue.
 */
package com.vallania.sdk.base.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.CheckUtils;
import com.vallania.sdk.base.common.util.ReadyUtils;
import com.vallania.sdk.base.manager.TimeLockHolder;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AdRecoveryManager {// 恢复
    /**
     * Scene tag passed as the where value for background recovery; it prefixes log lines and
     * becomes the recovery_scene track field.
     */
    private static final String WHERE_RECOVERY_INIT = "recovery_init";

    // 单线程执行器
    public final ExecutorService executor;
    /**
     * Source of the response ids already held and the receiver of recovered sessions.
     */
    public final AdController sessionManager;

    // 是否正在恢复
    public volatile boolean recovering = false;

    /**
     * Each instance creates its own single-thread executor, so the checks and recoveries submitted
     * here run one after another in submission order.
     */
    public AdRecoveryManager(AdController sessionManager) {
        this.sessionManager = sessionManager;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Reads the unit's unexpired rows, meaning campaign_status 1 and create_time plus expire later
     * than TimeManager's current time, highest price first. It parses each campaign_data column
     * and counts how many pass ReadyUtils.isAdReady, then logs and tracks both counts. Nothing is
     * enqueued. Example: 5 unexpired rows of which 3 are ready are reported as ad_response_size 5
     * and ready_size 3.
     */
    public static void checkDatabase(String unitId, String check_scene, boolean is_handle_recovery) {
        long startTime = System.currentTimeMillis();
        CampaignDao campaignDao = AdSessionManager.instance.getCampaignDao();
        ArrayList<AdResponse> adResponses = new ArrayList<>();
        ReentrantReadWriteLock timeLock = TimeLockHolder.lock;
        // 查询未过期的广告，按价格降序
        String sql = "SELECT * FROM zm_campaign WHERE unit_id = ?  AND campaign_status = 1 AND (create_time + expire) > "
                + TimeManager.instance.getCurrentTime() + " ORDER BY price DESC";
        try {
            // A failed cast or open is caught below like any other error, leaving the counts at
            // what was read before the failure.
            SQLiteDatabase readableDatabase = ((SQLiteOpenHelper) campaignDao.dbHelper).getReadableDatabase();
            // A null or closed database skips the query, so both counts stay zero.
            if (!CheckUtils.isNull(readableDatabase) && readableDatabase.isOpen()) {
                Cursor cursor = readableDatabase.rawQuery(sql, new String[]{unitId});
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        adResponses.add(AdResponse.toSimpleAdResponse(
                                cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"))));
                    }
                } finally {
                    // The cursor is closed even when parsing a row throws, before the outer catch
                    // logs the error.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        }
        int adResponseSize = adResponses.size();
        int readySize = 0;
        for (AdResponse adResponse : adResponses) {
            // Each response gets a fresh FlowContext, the same readiness test that
            // convertAdsToSessions applies before creating a session.
            if (ReadyUtils.isAdReady(adResponse, new FlowContext(), true)) {
                readySize++;
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> check database for unitId: "
                + unitId + "   notExpiredCount = " + adResponseSize + "  readyResponseCount = " + readySize);
        // Duration covers the query, every readiness test and the log call.
        long duration = System.currentTimeMillis() - startTime;
        TrackManager.getInstance().track(new TrackEventData("check_database", null)
                .putData("unit_id", unitId)
                .putData("ad_response_size", adResponseSize)
                .putData("ready_size", readySize)
                .putData("check_scene",
                        check_scene)
                .putData("is_handle_recovery", is_handle_recovery)
                .putData("duration", duration));
    }


    /**
     * 从数据库恢复广告
     */
    public void recoverFromDatabase(String unitId) {
        // A null or empty unit id returns before any task is submitted.
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + WHERE_RECOVERY_INIT + " >> UnitId is empty, skip recovery");
            return;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + WHERE_RECOVERY_INIT + " >> Starting database recovery for unitId: " + unitId);

        // Returns before recovery starts; exceptions that escape recoverByPageSize are logged here
        // instead of staying unseen inside the returned Future.
        executor.submit(() -> {
            try {
                recoverByPageSize(unitId, WHERE_RECOVERY_INIT);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + WHERE_RECOVERY_INIT + " >> Database recovery failed", e);
            }
        });
    }

    /**
     * Runs recovery on the calling thread with isHandleRecovery true, so at most one session is
     * enqueued. It returns false for an empty id, when another recovery is running, or on failure,
     * and true otherwise, even when nothing was found.
     */
    public boolean recoverAdFromDatabaseSync(String unitId, String where) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> UnitId is empty, skip recovery");
            return false;
        }

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Starting database recovery for unitId: " + unitId);
            int maxRecoverySize = SdkSettings.AdSettings.config.recoveryPageSize;
            // A nonpositive configured page size falls back to 3 here. recoverByPageSize passes it
            // unchanged, so there recoveryImpl stops with false.
            if (maxRecoverySize <= 0) {
                maxRecoverySize = 3;
            }
            return recoveryImpl(maxRecoverySize, unitId, where, true);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + where + " >> recoverAdFromDatabaseSync ", e);
        }

        return false;
    }

    /**
     * Queues a read-only checkDatabase run on the same executor as recoveries, so it waits for any
     * recovery submitted earlier.
     */
    public void checkDatabaseAsync(String unitId, String where, boolean isHandleRecovery) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + " >> UnitId is empty, skip check");
            return;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + " >> Starting check database for unitId: " + unitId);

        executor.submit(() -> {
            try {
                checkDatabase(unitId, where, isHandleRecovery);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + " >> Database recovery failed", e);
            }
        });
    }


    /**
     * Uses the configured page size as is and isHandleRecovery false, so every ready response
     * found may be enqueued. The boolean result of recoveryImpl is dropped.
     */
    public void recoverByPageSize(String unitId, String where) {
        try {
            // 恢复页大小
            int recoveryPageSize = SdkSettings.AdSettings.config.recoveryPageSize;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> recovery page size: " + recoveryPageSize);
            recoveryImpl(recoveryPageSize, unitId, where, false);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + where + " >> Recovery process failed", e);
        }
    }


    /**
     * 执行广告恢复
     */
    public boolean recoveryImpl(int maxRecoverySize, String unitId, String where, boolean isHandleRecovery) {
        // Starts true; only a nonpositive size or a caught exception turns it false.
        boolean recoveryResult = true;
        // Test and set happen under the instance lock, so two threads cannot both pass. The losing
        // caller returns false without waiting and leaves the flag to the running recovery.
        synchronized (this) {
            if (recovering) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Starting recovery, but current is recovering, return, unitId: " + unitId);
                return false;
            }
            recovering = true;
        }

        try {
            // A size of zero or less skips the query and the recovery_ad track event.
            if (maxRecoverySize <= 0) {
                // 无法恢复
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Max recovery size is less zero, stop recovery");
                recoveryResult = false;
            } else {
                long startTime = System.currentTimeMillis();

                // 从数据库查询有效的广告响应
                ArrayList<AdResponse> advertisementAdResponse = queryValidAds(maxRecoverySize, unitId, where);

                // 转换为会话并添加到队列
                int adResponseSize = 0;
                int readySize = 0;
                // With an empty list both sizes stay zero, and the track event below still reports
                // that run.
                if (!advertisementAdResponse.isEmpty()) {
                    adResponseSize = advertisementAdResponse.size();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Found " + advertisementAdResponse.size() + " valid ads in database");
                    // The returned count is sessions actually enqueued, which can be lower than
                    // the number of rows found.
                    readySize = convertAdsToSessions(advertisementAdResponse, isHandleRecovery, where);
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> No valid ads found in database");
                }
                long duration = System.currentTimeMillis() - startTime;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> recovery cost = " + duration);
                TrackManager.getInstance().track(new TrackEventData("recovery_ad", null)
                        .putData("unit_id", unitId)
                        .putData("recovery_scene",
                                where)
                        .putData("ad_response_size", adResponseSize)
                        .putData("recovery_size", readySize)
                        .putData("duration", duration));
            }


        } catch (Exception e) {
            recoveryResult = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + where + " >> Recovery recoveryImpl failed", e);
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> finish recovery, recoveryResult: " + recoveryResult);
        // Reached on every path that passed the guard, including the size check and caught
        // exceptions, so the next recovery can start.
        recovering = false;
        return recoveryResult;
    }

    /**
     * 从数据库查询有效的广告响应
     */
    public ArrayList<AdResponse> queryValidAds(int maxRecoverySize, String unitId, String where) {
        try {
            ArrayList<AdResponse> validAdResponses = new ArrayList<>();
            // 查询指定广告单元的所有广告响应
            ArrayList<String> existingSessionsUnitIds = sessionManager.getResponseIds();
            // The DAO receives the ids already held and the size limit. The loop below checks each
            // returned id against the controller again and keeps only those it does not hold, so
            // the list can be shorter than maxRecoverySize.
            ArrayList<AdResponse> adResponses = AdSessionManager.instance.getCampaignDao().queryAdResponses(unitId, existingSessionsUnitIds, maxRecoverySize);
            // 过滤出不在会话队列中的广告响应
            for (AdResponse adResponse : adResponses) {
                if (!sessionManager.hasResponseId(adResponse.getId())) {
                    validAdResponses.add(adResponse);
                }
            }

            return validAdResponses;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + where + " >> Failed to query database", e);
            // On any failure an empty list is returned, which recoveryImpl logs as no valid ads
            // found.
            return new ArrayList<>();
        }
    }

    /**
     * 将广告响应转换为会话并添加到缓存队列
     */
    public int convertAdsToSessions(ArrayList<AdResponse> adResponses, boolean break_click, String where) {
        // Each response must pass a duplicate check, the ad readiness test, session creation, the
        // session readiness test and a second duplicate check before it is enqueued. The id is
        // checked again after recoverSession, right before enqueueSession.
        int addedCount = 0;
        try {
            for (AdResponse adResponse : adResponses) {
                // 检查是否已存在相同的广告会话
                if (adResponse != null && adResponse.getId() != null && sessionManager.hasResponseId(adResponse.getId())) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Skipping duplicate ad, adResponseId: " + adResponse.getId());
                    continue;
                }

                if (!ReadyUtils.isAdReady(adResponse, new FlowContext(), true)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Skipping not ready ad, adResponseId: " + adResponse.getId());
                    continue;
                }

                // A null session is skipped; only the creation log line records it.
                AdSession adSession = sessionManager.recoverSession(adResponse, where);

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> create recovery session , adResponseId: " + adResponse.getId());
                if (adSession == null) {
                    continue;
                }
                if (!ReadyUtils.isSessionReady(adSession)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Skipping not ready Session, adResponseId: " + adResponse.getId());
                    continue;
                }

                if (adResponse.getId() != null && sessionManager.hasResponseId(adResponse.getId())) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Skipping duplicate ad 2, adResponseId: " + adResponse.getId());
                    continue;
                }

                sessionManager.enqueueSession(adSession);
                addedCount++;

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Converted ad: " + adResponse.getId() +
                        " (price: " + adResponse.getPrice() + "), sessionId: " + adSession.sessionId);

                // On the sync path break_click is true, so the loop stops after the first enqueued
                // session. Example: three ready responses still give a count of 1.
                if (break_click) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Converted one ad to SessionQueue, break");
                    break;
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + where + " >> Added " + addedCount + " sessions to temp queue");
            return addedCount;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + where + " >> Failed to convert ads to sessions", e);
        }
        // If an exception stops the loop, the count so far is returned and the sessions already
        // enqueued stay in the queue.
        return addedCount;
    }

}
