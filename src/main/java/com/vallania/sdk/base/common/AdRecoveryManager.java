/*
 * Restores stored, unexpired ad campaigns from the local campaign database into the controller's
 * session queue. The async path (startRecovery or recoverSessions) hands the work to TaskExecutor,
 * which runs recoverAdsPage and then recoverAdsImpl. The sync path (recoverAdSync or forceRecover)
 * calls recoverAdsImpl directly and stops after the first session it adds. recoverAdsImpl uses the
 * shared recovering flag so that only one recovery runs per instance at a time, gets candidates
 * from queryValidAds, and turns them into queued sessions through convertAdsToSessions.
 * checkDatabase is a separate diagnostic that counts matching rows and reports the counts to
 * tracking; handleNoAd runs it off the caller's thread.
 */
package com.vallania.sdk.base.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AdTypeSettingHolder;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.model.BannerSetting;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.DbUtil;
import com.vallania.sdk.base.common.util.PriceComparator;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Recovery ad from Database, if db has valid ad build it to ad pool
 */
public final class AdRecoveryManager {
    /**
     * Supplies the ad type through adModel and builds sessions through recoverAdSession; querying
     * and converting do work only when it is also a SessionQueue.
     */
    public final AdController controller;

    /**
     * Set inside synchronized(this) by recoverAdsImpl and cleared at its end; volatile so other
     * threads see the cleared value without taking the lock.
     */
    public volatile boolean recovering = false;

    public AdRecoveryManager(AdController controller) {
        this.controller = controller;
    }

    /**
     * Start Recovery from DB
     * @param unitId ad slot
     */
    public final void startRecovery(String unitId) {
        // Passed on as the scene label, so async recoveries log and track under this name.
        String CHECK_TAG = "recovery_init";
        // Returns before scheduling anything, so an empty unit id never reaches the executor.
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    TAG + CHECK_TAG + " >> UnitId is empty, skip recovery");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                TAG + CHECK_TAG + " >> Starting database recovery for unitId: " + unitId);
        TaskExecutor.execute(() -> {
            try {
                recoverAdsPage(unitId, CHECK_TAG);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        TAG + CHECK_TAG + " >> Database recovery failed", e);
            }
        }, "recoveryAdsFromDatabaseAsync");
    }

    /**
     * Start Sync recovery
     */
    public final boolean recoverAdSync(String unitId, String scene) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    TAG + scene + " >> UnitId is empty, skip recovery");
            return false;
        }
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    TAG + scene + " >> Starting database recovery for unitId: " + unitId);
            // Falls back to 3 when the setting is zero or negative, e.g. recoveryFromDbSize = 0
            // gives a page size of 3.
            int recoveryPageSize = SdkSettings.INSTANCE.response.recoveryFromDbSize;
            if (recoveryPageSize <= 0) {
                recoveryPageSize = DEFAULT_RECOVERY_PAGE_SIZE;
            }
            // Returns true when the recovery ran to the end, even if no session was added; returns
            // false when another recovery is already running or an exception was caught.
            return recoverAdsImpl(/* isSync */true, unitId, scene, recoveryPageSize);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        TAG + scene + " >> recoverAdFromDatabaseSync ", e);
            return false;
        }
    }

    public static void checkDatabase(boolean isHandleRecovery, String unitId, String scene) {
        long startTime = System.currentTimeMillis();
        CampaignDao campaignDao = DataStore.INSTANCE.getCampaignDao();
        ArrayList<AdResponse> arrayList = new ArrayList<>();
        // Selects rows for the unit with status 1 whose create_time + expire is still later than
        // the current time, highest price first; the time is written into the SQL as a literal
        // while unitId is bound as a parameter.
        String sql = "SELECT * FROM zm_campaign WHERE unit_id = ?  AND campaign_status = 1 AND (create_time + expire) > "
                + System.currentTimeMillis() + " ORDER BY price DESC";
        Cursor cursor = null;
        try {
            // If dbHelper is not a SQLiteOpenHelper, the ClassCastException is caught below and
            // the counts are reported as zero.
            SQLiteDatabase db = ((SQLiteOpenHelper) campaignDao.dbHelper).getReadableDatabase();
            if (!DbUtil.isNull(db) && db.isOpen()) {
                cursor = db.rawQuery(sql, new String[]{unitId});
                while (cursor != null && cursor.moveToNext()) {
                    // Each row's campaign_data column is parsed with toSimpleAdResponse; a missing
                    // column throws, the exception is caught, and the rows read so far are kept.
                    arrayList.add(AdResponse.toSimpleAdResponse(
                            cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"))));
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }

        // recoveredCount counts the unexpired rows and validCount counts those that pass isReady.
        // For example, 5 rows of which 3 are ready log notExpiredCount = 5 and readyResponseCount
        // = 3.
        int recoveredCount = arrayList.size();
        int validCount = 0;
        for (AdResponse adResponse : arrayList) {
            if (AdResponseValidator.isReady(adResponse, new ComponentContext(), true)) {
                validCount ++;
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                TAG + " >> check database for unitId: " + unitId + "   notExpiredCount = " + recoveredCount
                        + "  readyResponseCount = " + validCount);
        long time = System.currentTimeMillis() - startTime;
        // Duration covers both the query and the readiness checks, measured from startTime.
        TrackManager.getInstance().trackEvent(new TrackEventData(null, "check_database")
                .putParam("unit_id", unitId)
                .putParam("ad_response_size", recoveredCount)
                .putParam("ready_size", validCount)
                .putParam("check_scene", scene)
                .putParam("is_handle_recovery", isHandleRecovery)
                .putParam("duration", time));
    }

    /**
     * Execute recovery ad, this logic should in async thread
     */
    public final void recoverAdsPage(String unitId, String scene) {
        try {
            // No fallback is applied here, so a setting of zero or less makes recoverAdsImpl log
            // and return false without querying.
            int recoveryPageSize = SdkSettings.INSTANCE.response.recoveryFromDbSize;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    TAG + scene + " >> recovery page size: " + recoveryPageSize);
            recoverAdsImpl(false, unitId, scene, recoveryPageSize);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    TAG + scene + " >> Recovery process failed", e);
        }
    }


    /**
     * Runs a single recovery pass and returns true only when it finished without a caught
     * exception and with a positive limit.
     */
    public final boolean recoverAdsImpl(boolean isSync, String unitId, String scene, int maxRecoveryCount) {
        // The check and the set happen under the same lock, so two callers cannot both proceed;
        // the second returns false at once rather than waiting.
        synchronized (this) {
            if (recovering) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        TAG + scene + " >> Starting recovery, but current is recovering, return, unitId: " + unitId);
                return false;
            }
            recovering = true;
        }
        boolean recoveryResult;
        try {
            if (maxRecoveryCount <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        TAG + scene + " >> Max recovery size is less zero, stop recovery");
                recoveryResult = false;
            } else {
                long startTime = System.currentTimeMillis();
                // maxRecoveryCount limits the database query, not the number of sessions, and
                // filtering can leave fewer. For example, a limit of 3 with one id already queued
                // can yield 2 candidates.
                ArrayList<AdResponse> validAds = queryValidAds(maxRecoveryCount, unitId, scene);
                int responseCount = 0, recoveryCount = 0;
                if (!validAds.isEmpty()) {
                    responseCount = validAds.size();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            TAG + scene + " >> Found " + validAds.size() + " valid ads in database");
                    // isSync makes conversion stop after the first session it adds.
                    recoveryCount = convertAdsToSessions(validAds, isSync, scene);
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            TAG + scene + " >> No valid ads found in database");
                }

                long duration = System.currentTimeMillis() - startTime;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        TAG + scene + " >> recovery cost = " + duration);

                // ad_response_size is the number of candidates found, and recovery_size is the
                // number of sessions actually added.
                TrackManager.getInstance().trackEvent(new TrackEventData(null, "recovery_ad")
                        .putParam("unit_id", unitId)
                        .putParam("recovery_scene", scene)
                        .putParam("ad_response_size", responseCount)
                        .putParam("recovery_size", recoveryCount)
                        .putParam("duration", duration));
                recoveryResult = true;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    TAG + scene + " >> Recovery recoveryImpl failed", e);
            recoveryResult = false;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                TAG + scene + " >> finish recovery, recoveryResult: " + recoveryResult);
        // Reached after both the normal path and the caught exception, so a failed pass does not
        // block later recoveries.
        recovering = false;
        return recoveryResult;
    }

    /**
     * Returns candidate responses for the unit, up to limit of them, that are not already in the
     * queue; any failure gives an empty list.
     */
    public final ArrayList<AdResponse> queryValidAds(int limit, String unitId, String scene) {
        try {
            ArrayList<AdResponse> validAds = new ArrayList<>();
            // Check controller validity
            if (!(controller instanceof SessionQueue)) {
                return validAds;
            }

            SessionQueue sessionQueue = (SessionQueue) controller;
            // The queue's current response ids, handed to the DAO so that rows already queued are
            // excluded from the query.
            ArrayList<String> sessionList = sessionQueue.getResponseIds();

            // Single query to database
            ArrayList<AdResponse> dbResponse = DataStore.INSTANCE.getCampaignDao()
                    .getValidCampaignsExcluding(unitId, sessionList, limit);

            // Only banner units are re-sorted; other ad types keep the order the DAO returned.
            AdType adType = AdType.fromValue(this.controller.adModel.adType);
            if (adType == AdType.BANNER) {
                BannerSetting bannerSetting = AdTypeSettingHolder.INSTANCE.getSetting(adType).bannerSetting;
                if (bannerSetting == null) {
                    // Uses the default banner setting when none is configured, so sortRule is
                    // always read from a non-null setting.
                    bannerSetting = BannerSetting.DEFAULT;
                }
                int ruleType = bannerSetting.sortRule;
                // A sortRule of 1 orders the list with PriceComparator; any other value keeps the
                // database order.
                if (ruleType == SORT_RULE_PRICE) {
                    Collections.sort(dbResponse, new PriceComparator());
                }
            }

            // Filter out duplicates
            for (AdResponse adResponse : dbResponse) {
                // Checks against the queue's contents at this moment, dropping any response the
                // query returned even though it was meant to be excluded.
                if (!sessionQueue.containsResponseId(adResponse.getId())) {
                    validAds.add(adResponse);
                }
            }

            return validAds;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    TAG + scene + " >> Failed to query database", e);
            // An empty list makes recoverAdsImpl log that no valid ads were found and report zero
            // counts.
            return new ArrayList<>();
        }
    }

    /**
     * Adds recovered sessions to the queue and returns how many were added; sessions added before
     * an exception stay in the queue and are counted.
     */
    public final int convertAdsToSessions(ArrayList<AdResponse> ads, boolean isSync, String scene) {
        int sessionCreatedCount = 0;
        try {
            if (!(controller instanceof SessionQueue)) {
                return 0;
            }

            SessionQueue sessionQueue = (SessionQueue) controller;

            // Each ad passes in turn a duplicate check, a readiness check, session creation, a
            // session readiness check and a second duplicate check before it is added.
            for (AdResponse adResponse : ads) {
                // Double-check for duplicates before adding
                if (adResponse != null && adResponse.getId() != null && controller instanceof SessionQueue
                        && ((SessionQueue) controller).containsResponseId(adResponse.getId())) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            TAG + scene + " >> Skipping duplicate ad, adResponseId: " + adResponse.getId());
                    continue;
                }
                // check ad ready
                if (!AdResponseValidator.isReady(adResponse, new ComponentContext(), true)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            TAG + scene + " >> Skipping not ready ad, adResponseId: " + adResponse.getId());
                    continue;
                }
                // A null session is skipped without logging a reason and is not counted.
                AdSession session = controller.recoverAdSession(adResponse, scene);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        TAG + scene + " >> create recovery session , adResponseId: " + adResponse.getId());
                if (session != null) {
                    // check session ready
                    if (!AdResponseValidator.isSessionReady(session)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                TAG + scene + " >> Skipping not ready Session, adResponseId: " + adResponse.getId());
                        continue;
                    }
                    // The duplicate check is repeated right before adding, so an id that entered
                    // the queue while its session was being built is not queued twice.
                    if (adResponse.getId() != null && controller instanceof SessionQueue && ((SessionQueue) controller).containsResponseId(adResponse.getId())) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                TAG + scene + " >> Skipping duplicate ad 2, adResponseId: " + adResponse.getId());
                        continue;
                    }
                    sessionQueue.addRecoveredSession(session);
                    // Counts only sessions actually handed to addRecoveredSession, which is the
                    // value reported as recovery_size.
                    sessionCreatedCount++;

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            TAG + scene + " >> Converted ad: " + adResponse.getId()
                                    + " (price: " + adResponse.getPrice() + "), sessionId: " + session.sessionId);

                    // The sync path therefore adds at most one session per call, while the async
                    // path converts every candidate it can.
                    if (isSync) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                TAG + scene + " >> Converted one ad to SessionQueue, break");
                        break;
                    }
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    TAG + scene + " >> Added " + sessionCreatedCount
                            + " sessions to temp queue");

            return sessionCreatedCount;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    TAG + scene + " >> Failed to convert ads to sessions", e);
        }
        // Reached only after a caught exception, returning the count added up to that point.
        return sessionCreatedCount;
    }

    private static final String TAG = "AdQueueRecoveryManager";

    /**
     * Used only by recoverAdSync when the configured size is zero or less.
     */
    private static final int DEFAULT_RECOVERY_PAGE_SIZE = 3;

    /**
     * The banner sortRule value that selects price ordering in queryValidAds.
     */
    private static final int SORT_RULE_PRICE = 1;

    // the same calls under the names AdController uses
    public final void recoverSessions(String unitId) {
        // Async recovery with the scene "recovery_init".
        startRecovery(unitId);
    }

    public final boolean forceRecover(String unitId, String scene) {
        // Sync recovery under the caller's scene; returns recoverAdSync's result unchanged.
        return recoverAdSync(unitId, scene);
    }

    /** nothing ready to show: check the database for the unit (diagnostic), off the caller's thread */
    public final void handleNoAd(String unitId, boolean isHandleRecovery, String scene) {
        // Only logs and tracks the database counts; no sessions are added to the queue.
        TaskExecutor.execute(() -> checkDatabase(isHandleRecovery, unitId, scene), "checkDatabase");
    }
}
