/*
 * Rebuilds ad sessions for the host controller from campaigns stored in SQLite, and reports how
 * many stored campaigns are still usable. recoverAsync and checkDatabaseAsync hand their work to
 * one single-thread executor, so background recoveries and checks run one after another.
 * recoverFromDatabaseSync runs on the caller's thread. Every recovery ends in recoverImpl, which
 * guards itself with the recovering flag, gets candidates from queryValidAds and turns them into
 * queued sessions with convertAdsToSessions. checkDatabase only reads and reports and adds nothing
 * to the queue.
 */
package com.vallania.sdk.base.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.executor.WorkExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.AppSettingManagerHolder;
import com.vallania.sdk.base.common.setting.SettingUpdateTask;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.common.setting.model.BannerSettingResponse;
import com.vallania.sdk.base.common.util.AdControlUtil;
import com.vallania.sdk.base.common.util.ExpireTimeComparator;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告队列恢复管理器
 * 本类负责数据库查询、校验、会话构建与队列插入。
 */
public final class AdQueueRecoveryManager {

    /**
     * Controller whose sessions are restored. Only an AdController host can take sessions; any
     * other host makes queryValidAds return an empty list and convertAdsToSessions return 0.
     */
    public final BaseAdController host;
    /**
     * Set while recoverImpl runs, so a second recovery on this manager, from the executor or from
     * a synchronous caller, is refused rather than run alongside it. It is volatile so that the
     * reset at the end is seen by other threads.
     */
    public volatile boolean recovering = false;
    /**
     * One worker thread per manager: tasks from recoverAsync and checkDatabaseAsync queue here and
     * run in the order they were submitted.
     */
    public final ExecutorService executor;

    public AdQueueRecoveryManager(BaseAdController host) {
        this.host = host;
        // 创建单线程池
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Counts the stored campaigns for unitId that are active and not expired, and how many of
     * those pass the readiness check, then logs and tracks both counts with the elapsed time. It
     * changes no session state; scene and handleRecovery only go into the tracking event.
     */
    public static void checkDatabase(String unitId, String scene, boolean handleRecovery) {
        long startTime = System.currentTimeMillis();
        CampaignDao campaignDao = CampaignStore.INSTANCE.getCampaignDao();
        ArrayList<AdResponse> notExpiredCampaigns = new ArrayList<>();
        // 查询未过期的广告，按价格降序
        String sql = "SELECT * FROM zm_campaign WHERE unit_id = ?  AND campaign_status = 1 AND (create_time + expire) > "
                + System.currentTimeMillis() + " ORDER BY price DESC";
        // The query above puts the current time into the SQL text and binds unitId as a parameter.
        // A row counts as unexpired while create_time plus expire is later than now: create_time
        // 1000 and expire 500 stay valid only while now is below 1500.
        try {
            SQLiteDatabase db = ((SQLiteOpenHelper) campaignDao.dbHelper).getReadableDatabase();
            // A null or closed database leaves the list empty, so the counts logged below are 0
            // and no error is raised.
            if (!ObjectUtil.isNull(db) && db.isOpen()) {
                Cursor cursor = db.rawQuery(sql, new String[]{unitId});
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        notExpiredCampaigns.add(AdResponse.toSimpleAdResponse(cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"))));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading or parsing ends the scan; campaigns parsed before it stay in
            // the count.
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        }
        int notExpiredCount = notExpiredCampaigns.size();

        int readyCount = 0;
        for (AdResponse response : notExpiredCampaigns) {
            // Each check gets a fresh, empty ComponentContext; no context is shared between
            // campaigns.
            boolean isReady = AdControlUtil.isAdResponseReady(response, new ComponentContext(), true);
            if (isReady) {
                readyCount++;
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> check database for unitId: " + unitId + "   notExpiredCount = " + notExpiredCount + "  readyResponseCount = " + readyCount);
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        TrackManager.getInstance().trackEvent(
                new TrackEventData(null, "check_database").putExtra("unit_id", unitId)
                        .putExtra("ad_response_size", notExpiredCount)
                        .putExtra("ready_size", readyCount)
                        .putExtra("check_scene", scene)
                        .putExtra("is_handle_recovery", handleRecovery)
                        .putExtra("duration", duration)
        );
    }

    /**
     * 异步从数据库恢复广告，unitId 为空时直接返回。
     *
     * @param unitId 广告 unitId
     */
    public void recoverAsync(String unitId) {
        // Background recovery always reports under the fixed scene recovery_init.
        String scene = "recovery_init";
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  getLogTitle(scene) +" >> UnitId is empty, skip recovery");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  getLogTitle(scene) +" >> Starting database recovery for unitId: " + unitId);
        // 在后台处理启动队列恢复
        executor.submit(() -> {
            try {
                // Runs on the manager's executor. Exceptions are logged here because otherwise
                // they would be held in the Future that submit returns, and that Future is
                // dropped.
                recoverPages(unitId, scene);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,  getLogTitle(scene) +" >> Database recovery failed", e);
            }
        });
    }
    /**
     * Runs one recovery on the caller's thread and returns true only when the query step
     * completes. It returns false for an empty unitId, when another recovery is in progress, or on
     * an exception. Because isHandSynRecovery is true, at most one session is added.
     */
    public boolean recoverFromDatabaseSync(String unitId, String scene) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> UnitId is empty, skip recovery");
            return false;
        }

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> Starting database recovery for unitId: " + unitId);
            AppSettingManager settingManager = AppSettingManagerHolder.INSTANCE;
            WorkExecutor.execute(new SettingUpdateTask(settingManager, false, "recoveryFromDbSize"), "AppSetting_checkUpdate");
            int pageSize = settingManager.appSetting.recoveryFromDbDataTotalCount;
            // A page size of 0 or less falls back to 3 here, so a setting of 0 becomes 3.
            if (pageSize <= 0) {
                pageSize = 3;
            }
            // 同步执行恢复
            return recoverImpl(true,unitId, scene, pageSize);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, getLogTitle(scene) + " >> recoverAdFromDatabaseSync ", e);
            return false;
        }
    }

    /**
     * Queues checkDatabase on the same executor, so a check waits behind any recovery already
     * submitted there.
     */
    public void checkDatabaseAsync(String unitId,String scene,boolean handleRecovery) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> UnitId is empty, skip check");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> Starting check database for unitId: " + unitId);

        executor.submit(() -> {
            try {
                checkDatabase(unitId,scene, handleRecovery);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager >> Database recovery failed", e);
            }
        });
    }

    /**
     * 读取恢复数量配置后执行一次恢复。
     */
    public void recoverPages(String unitId,String scene) {
        try {
            AppSettingManager settingManager = AppSettingManagerHolder.INSTANCE;
            WorkExecutor.execute(new SettingUpdateTask(settingManager, false, "recoveryFromDbSize"), "AppSetting_checkUpdate");
            // This value is passed on unchanged, unlike in recoverFromDatabaseSync. A setting of 0
            // or less therefore makes recoverImpl log and stop without querying.
            int pageSize = settingManager.appSetting.recoveryFromDbDataTotalCount;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> recovery page size: " + pageSize);
            // isHandSynRecovery is false, so every ready candidate up to the page size is added.
            // The boolean result is ignored here.
            recoverImpl(false,unitId,scene,pageSize);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, getLogTitle(scene)+" >> Recovery process failed", e);
        }
    }


    /**
     * 从 SQLite 读取可恢复数据，执行后续的恢复处理并插入队列。
     *
     * @param unitId 广告的unitId
     */
    public boolean recoverImpl(boolean isHandSynRecovery,String unitId, String scene, int maxRecoveries) {
        // The check and the set happen under one lock, so two callers cannot both see recovering
        // as false. The caller that loses returns false at once and does not wait.
        synchronized (this) {
            if (recovering) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> Starting recovery, but current is recovering, return, unitId: " + unitId);
                return false;
            }
            recovering = true;
        }
        boolean recoveryResult = false;
        try {
            // A limit of 0 or less skips the query and leaves recoveryResult false.
            if (maxRecoveries <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> Max recovery size is less zero, stop recovery");
            } else {
                long startTime = System.currentTimeMillis();
                // Candidates come back already filtered against existing sessions, and there are
                // no more of them than the DAO returns for maxRecoveries.
                ArrayList<AdResponse> adResponses = queryValidAds(maxRecoveries, unitId,scene);
                int recoverySize = 0;
                int adResponseSize = 0;
                if (!adResponses.isEmpty()) {
                    adResponseSize = adResponses.size();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> Found " + adResponses.size() + " valid ads in database");
                    recoverySize = convertAdsToSessions(adResponses, isHandSynRecovery, scene);
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> No valid ads found in database");
                }
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) + " >> recovery cost = " + duration);
                TrackManager.getInstance().trackEvent(
                        new TrackEventData(null, "recovery_ad").putExtra("unit_id", unitId)
                                .putExtra("recovery_scene", scene)
                                .putExtra("ad_response_size", adResponseSize)
                                .putExtra("recovery_size", recoverySize)
                                .putExtra("duration", duration));
                // True means the query and conversion ran, even if no session was added.
                // queryValidAds catches its own errors and returns an empty list, so a failed
                // query also ends here with true.
                recoveryResult = true;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, getLogTitle(scene)+" >> Recovery recoveryImpl failed", e);
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene)+" >> finish recovery, recoveryResult: " + recoveryResult);
        // Cleared after both the normal path and a caught exception, so the next recovery can
        // start.
        recovering = false;
        return recoveryResult;
    }

    /**
     * 查询数据库中的可恢复广告，并过滤掉已有会话的广告；此处不做 isReady 判定。
     */
    public ArrayList<AdResponse> queryValidAds(int maxCount,String unitId,String scene) {
        try {
            ArrayList<AdResponse> list = new ArrayList<>();
            // Session lookups need an AdController, so any other host gets an empty list.
            if (!(host instanceof AdController)) {
                return list;
            }
            AdController adController = (AdController) host;
            ArrayList<String> sessionIds = adController.getSessionIds();
            // The DAO leaves out campaigns tied to the current session ids and caps the list at
            // maxCount. Readiness is not checked here; convertAdsToSessions does that.
            list = CampaignStore.INSTANCE.getCampaignDao().getValidCampaignsExcluding(unitId, sessionIds, maxCount);
            AdType type = AdType.from(host.adType);
            if(type==AdType.BANNER){
                AdTypeSettingResponse setting = AdTypeSettings.AdSettingsProvider.getAdTypeSetting(type);
                // A missing banner setting is replaced on the returned setting object so that
                // sortRule can be read. With sortRule 1 the list is reordered by
                // ExpireTimeComparator; otherwise the DAO order is kept.
                if (setting.bannerSetting == null) {
                    setting.bannerSetting = new BannerSettingResponse();
                }
                if (setting.bannerSetting.sortRule == 1) {
                    Collections.sort(list, new ExpireTimeComparator());
                }
            }
            ArrayList<AdResponse> filtered = new ArrayList<>();
            for (AdResponse response : list) {
                // A second filter by response id, because the DAO exclusion works on session ids
                // while this check asks whether a session already exists for the bid id.
                if (!adController.hasSessionForBid(response.getId())) {
                    filtered.add(response);
                }
            }
            return filtered;
        } catch (Exception e) {
            // On any failure an empty list is returned, which recoverImpl treats as nothing to
            // recover.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, getLogTitle(scene) +" >> Failed to query database", e);
            return new ArrayList<>();
        }
    }

    private static String getLogTitle(String scene){
        // No separator is added: scene recovery_init gives AdQueueRecoveryManagerrecovery_init.
        return "AdQueueRecoveryManager" + scene;
    }

    /**
     * 将广告转换为 AdSession 并添加到暂存队列
     */
    public int convertAdsToSessions(ArrayList<AdResponse> adResponses, boolean handRecovery ,String scene) {
        // The input order decides which ads are added first. With handRecovery set, only the first
        // ad that passes every check is added. The count covers only sessions passed to
        // addRecoveredSession; after an exception it is the count reached before the failure.
        int convertedCount = 0;
        try {
            if (!(host instanceof AdController)) {
                return 0;
            }
            AdController adController = (AdController) host;
            for (AdResponse adResponse : adResponses) {
                // Skips ids that already back a session. A null id skips this check and goes on to
                // the readiness test.
                if (adResponse != null && adResponse.getId() != null && ((host instanceof AdController) && adController.hasSessionForBid(adResponse.getId()))) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Skipping duplicate ad, adResponseId: " + adResponse.getId());
                    continue;
                }
                if(!AdControlUtil.isAdResponseReady(adResponse, new ComponentContext(),true)){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Skipping not ready ad, adResponseId: " + adResponse.getId());
                    continue;
                }
                // The session is built from the stored response under this scene. A null result is
                // not counted, and the loop moves on.
                AdSession session = host.restoreSession(adResponse,scene);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> create recovery session , adResponseId: " + adResponse.getId());
                if (session != null) {
                    if(!AdControlUtil.isSessionReady(session)){
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Skipping not ready Session, adResponseId: " + adResponse.getId());
                        continue;
                    }
                    // The duplicate check is repeated after the session is built, so an id that
                    // got a session while this one was being restored is not added twice.
                    if(adResponse.getId()!=null && ((host instanceof AdController) && adController.hasSessionForBid(adResponse.getId()))){
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Skipping duplicate ad 2, adResponseId: " + adResponse.getId());
                        continue;
                    }
                    adController.addRecoveredSession(session);
                    convertedCount++;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Converted ad: " + adResponse.getId() + " (price: " + adResponse.getPrice() + "), sessionId: " + session.adSessionId);
                    // Synchronous recovery stops after the first added session, which is why
                    // recoverFromDatabaseSync adds at most one.
                    if (handRecovery) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, getLogTitle(scene) +" >> Converted one ad to SessionQueue, break");
                        break;
                    }
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  getLogTitle(scene)+" >> Added " + convertedCount + " sessions to temp queue");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, getLogTitle(scene) +" >> Failed to convert ads to sessions", e);
        }
        return convertedCount;
    }
}
