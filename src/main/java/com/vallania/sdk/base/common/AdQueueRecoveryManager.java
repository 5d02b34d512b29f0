/*
 * Restores stored ad responses from the local campaign database into the controller's session
 * queue, and separately audits how many stored ads are still usable. The recovery entry points
 * (async at init, sync for a single ad) all pass through recoverWithLock. Its atomic flag lets
 * only one recovery run at a time per manager. recoverImpl then picks candidates in
 * queryValidResponses, turns them into sessions in convertAdsToSessions and reports a recovery_ad
 * tracking event. Candidate selection and conversion both skip response ids already in the
 * controller's queue, and both act only when the controller is an AdController, so any other
 * controller recovers nothing. checkDataBase only counts rows and readiness and changes no queue.
 */
package com.vallania.sdk.base.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.campaign.db.CampaignDao;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.BannerSetting;
import com.vallania.sdk.base.common.util.AdResponseComparator;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 队列恢复管理器
 * 负责数据库广告恢复逻辑
 */
public final class AdQueueRecoveryManager {
    
    // ==================== 核心依赖 ====================
    
    public final BaseAdController adController;
    
    /** 广告存储接口 */
    public final CampaignStorage campaignStorage = AdResponseStore.INSTANCE;
    
    // ==================== 状态管理 ====================
    
    /** 恢复中 */
    public final AtomicBoolean recovering = new AtomicBoolean(false);

    
    // ==================== 构造函数 ====================
    
    public AdQueueRecoveryManager(BaseAdController adController) {
        // The controller supplies both the ad type used for sorting and the queue of response ids
        // that recovery must not duplicate.
        this.adController = adController;
    }
    
    // ==================== 公共方法 ====================
    
    /**
     * 异步执行数据库恢复
     * @param unitId 广告单元ID
     */
    public final void recoverAdsFromDatabaseAsync(String unitId) {
        // Async recovery always uses this fixed scene label. It prefixes every log line and is
        // reported as recovery_scene in the tracking event.
        String recoveryScene = "recovery_init";
        // An empty unit id returns before anything is scheduled, so no recovery runs and no
        // tracking event is sent.
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> UnitId is empty, skip recovery");
            return;
        }
        
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Starting database recovery for unitId: " + unitId);
        
        // The work runs on the recovery executor, and any exception escaping
        // recoverAdsFromDatabase is logged here instead of reaching the pool thread.
        ThreadPoolManager.executeRecovery(() -> {
            try {
                recoverAdsFromDatabase(unitId, recoveryScene);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> Database recovery failed", e);
            }
        }, "recoveryAdsFromDatabaseAsync");
    }

    /**
     * 同步恢复单个广告，加锁，仅仅恢复单次数据
     *
     * @param unitId          广告位 ID
     * @param recoveryScene   恢复场景描述
     *
     */
    public final boolean recoverAdFromDatabaseSync(String unitId, String recoveryScene) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> UnitId is empty, skip recovery");
            return false;
        }
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Starting database recovery for unitId: " + unitId);

            // Up to this many candidates are queried even though only one is converted. If the top
            // candidate fails the readiness or session checks, a later one can still fill the
            // slot.
            int pageSize = SettingsHolder.INSTANCE.response.recoveryFromDbSize;
            // A zero or negative configured size falls back to 3 here. The async path passes the
            // raw value, and recoverImpl stops on it.
            if (pageSize<=0){
                pageSize = 3;
            }

            // Passing true makes conversion stop after the first session is added. False is
            // returned both when recovery fails and when another recovery already holds the flag,
            // so callers cannot tell these cases apart.
            boolean recoveryResult = recoverWithLock(true, unitId, recoveryScene, pageSize);

            return recoveryResult;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> recoverAdFromDatabaseSync ", e);
            return false;
        }

    }

    /**
     * 异步执行数据库检查
     * @param unitId 广告单元ID
     */
    public final void checkDataBaseAsync(String unitId, boolean isHandle, String checkScene) {
        if (TextUtils.isEmpty(unitId)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> UnitId is empty, skip check");
            return;
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> Starting check database for unitId: " + unitId);

        // Only queues a DbRecoveryTask carrying this manager and the arguments; nothing is checked
        // on the calling thread.
        ThreadPoolManager.executeRecovery(new DbRecoveryTask(this,unitId, checkScene, isHandle), "checkDataBase");
    }

    // ==================== 核心恢复逻辑 ====================
    
    /**
     * 从数据库恢复广告
     */
    public final void recoverAdsFromDatabase(String unitId, String recoveryScene) {
        try {
            // No default is applied here, so with a size of 0 or less recoverImpl logs and returns
            // false without querying.
            int pageSize = SettingsHolder.INSTANCE.response.recoveryFromDbSize;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> recovery page size: " + pageSize);
            recoverWithLock(false, unitId, recoveryScene, pageSize);


        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> Recovery process failed", e);
        }
    }

    public final boolean recoverWithLock(boolean isSingle, String unitId, String recoveryScene, int pageSize) {
        // compareAndSet claims the flag atomically, so only one recovery per manager runs at once.
        // A concurrent caller does not wait; it returns false straight away.
        if (recovering.compareAndSet(false, true)) {

            boolean recoveryResult = false;
            try {
                recoveryResult = recoverImpl(isSingle, unitId, recoveryScene, pageSize);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> finish recovery, recoveryResult: " + recoveryResult);
            } finally {
                // Clearing the flag in finally keeps it from staying set if recoverImpl throws,
                // which would otherwise block every later recovery.
                recovering.set(false);
            }
            return recoveryResult;
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Starting recovery, but current is recovering, return, unitId: " + unitId);
            return false;
        }
    }

    /**
     * 从数据库查询广告并转换为Session，完成后上报恢复打点
     * @param isSingle 是否只恢复一条
     * @param unitId 广告单元ID
     * @param recoveryScene 恢复场景
     * @param pageSize 恢复的单次量
     */
    public final boolean recoverImpl(boolean isSingle, String unitId, String recoveryScene, int pageSize) {
        try {

            if (pageSize <= 0){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Max recovery size is less zero, stop recovery");
                return false;
            }

            // The measured time covers both the query and the conversion, and is reported as
            // duration.
            long startTimeStamp = System.currentTimeMillis();

            ArrayList<AdResponse> adResponses = queryValidResponses(pageSize, unitId, recoveryScene);


            int canRecoverSize = 0;
            int recoveredSize = 0;

            if (!adResponses.isEmpty()) {
                canRecoverSize = adResponses.size();

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Found " + adResponses.size() + " valid ads in database");
                // 转换为Session
                int count = convertAdsToSessions(adResponses, isSingle, recoveryScene);
                recoveredSize = count;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> No valid ads found in database");
            }

            long endTimeStamp = System.currentTimeMillis();

            long costTime = endTimeStamp - startTimeStamp;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> recovery cost = " + costTime);

            // For example, three valid rows found and one session added gives ad_response_size 3
            // and recovery_size 1. With nothing found both are 0, but the event is still sent.
            TrackManager.getInstance().track(new TrackEventData(null, "recovery_ad")
                    .putData("unit_id",unitId)
                    .putData("recovery_scene", recoveryScene)
                    .putData("ad_response_size", canRecoverSize)
                    .putData("recovery_size", recoveredSize)
                    .putData("duration", costTime)
            );

            // True means the pass completed, not that any ad was recovered; a run that finds
            // nothing still returns true.
            return true;

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> Recovery recoveryImpl failed", e);
            return false;
        }
    }

    /**
     * Read-only audit that counts stored unexpired ads and how many of them pass readiness, then
     * reports both in a check_database event. It touches neither the queue nor the recovery flag.
     */
    public final void checkDataBase(String unitId, boolean isHandleRecovery, String checkScene) {
        long startTimeStamp = System.currentTimeMillis();
        CampaignDao campaignDao = campaignStorage.getCampaignDao();
        // 查询未过期的有效广告，按价格降序排列
        ArrayList<AdResponse> adResponses = new ArrayList<>();
        // Expiry is decided in SQL by comparing create_time + expire with System.currentTimeMillis
        // taken when the query string is built.
        String sql = "SELECT * FROM zm_campaign WHERE unit_id = ?  AND campaign_status = 1 AND (create_time + expire) > "
                + System.currentTimeMillis() + " ORDER BY price DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = ((SQLiteOpenHelper) campaignDao.dbHelper).getReadableDatabase();
            // If the database is null or closed, no rows are read and both reported counts are
            // zero.
            if (database != null && database.isOpen()) {
                cursor = database.rawQuery(sql, new String[]{unitId});
                while (cursor != null && cursor.moveToNext()) {
                    adResponses.add(AdResponse.toSimpleAdResponse(cursor.getString(cursor.getColumnIndexOrThrow("campaign_data"))));
                }
            }
        } catch (Exception e) {
            // A query failure is only logged. Rows read before the failure are still counted, and
            // the tracking event is still sent.
            DeveloperLog.LogD("CampaignDao", e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        int adResponseSize = adResponses.size();
        int canRecoverSize = 0;

        for (AdResponse adResponse : adResponses) {
            // This is the same isReady check that convertAdsToSessions applies, but here ids
            // already in the controller's queue are not excluded.
            if (AdResponseValidator.isReady(adResponse, new ComponentContext(),true)) {
                canRecoverSize++;
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager >> check database for unitId: " + unitId + "   notExpiredCount = " + adResponseSize + "  readyResponseCount = " + canRecoverSize);

        long endTimeStamp = System.currentTimeMillis();
        long costTime = endTimeStamp - startTimeStamp;
        TrackManager.getInstance().track(new TrackEventData(null, "check_database")
                .putData("unit_id",unitId)
                .putData("ad_response_size", adResponseSize)
                .putData("ready_size", canRecoverSize)
                .putData("check_scene", checkScene)
                .putData("is_handle_recovery", isHandleRecovery)
                .putData("duration", costTime)
        );
    }

    // ==================== 辅助方法 ====================

    /**
     * 从数据库查询有效的广告响应
     * @return 有效的广告响应列表
     */
    public final ArrayList<AdResponse> queryValidResponses(int pageSize, String unitId, String recoveryScene) {
        try {
            ArrayList<AdResponse> result = new ArrayList<>();
            // 排除已存在于响应队列中的广告，避免重复恢复
            if (adController instanceof AdController) {
                AdController controller = (AdController) adController;
                ArrayList<String> responseIds = controller.getResponseIds();//用于排除已经恢复的广告单子
                // The queued ids and the page size are passed to the DAO query along with the unit
                // id.
                ArrayList<AdResponse> canCardAdResponse = campaignStorage.getCampaignDao().getValidCampaignsExcluding(unitId,responseIds,pageSize);

                AdType adType = AdType.fromValue(adController.adModel.adType);
                // Re-sorting applies only to rewarded video when the setting's sortRule is 1.
                // Otherwise the DAO's order is kept, and that order decides which ad the single-ad
                // path tries first.
                if (adType == AdType.REWARDED_VIDEO){
                    BannerSetting setting = AdSettingManager.INSTANCE.getSetting(adType).bannerSetting;
                    if (setting == null){
                        // A missing banner setting falls back to the default one.
                        setting = BannerSetting.DEFAULT;
                    }
                    if (setting.sortRule == 1){
                        Collections.sort(canCardAdResponse,new AdResponseComparator());
                    }
                }

                // Ids are checked again against the controller's queue, so an ad queued between
                // the id snapshot and this point is dropped.
                for (AdResponse adResponse : canCardAdResponse) {
                    if (!controller.containsResponseId(adResponse.getId())){
                        result.add(adResponse);
                    }
                }
            }
            // A controller that is not an AdController yields an empty list here.
            return result;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> Failed to query database", e);
            // A failure returns an empty list, which recoverImpl treats as no ads found and still
            // reports.
            return new ArrayList<>();
        }
    }
    
    /**
     * 将广告响应转换为广告会话
     * @param adResponses 广告响应列表
     * @return 成功转换的会话数量
     */
    public final int convertAdsToSessions(ArrayList<AdResponse> adResponses,boolean isSingle, String recoveryScene) {
        // Declared outside the try so the catch can return how many sessions were already added
        // before an exception.
        int convertedCount = 0;
        try {
            // 转换为Session
            if(adController instanceof AdController){
                AdController controller = (AdController) adController;
                for (AdResponse currentAd : adResponses) {
                    // 【优化点 1】检查重复（增企健壮性），根据responseId检测adresponse是否已经存在队列中
                    if (currentAd != null && currentAd.getId() != null && adController instanceof AdController) {
                        if (((AdController) adController).containsResponseId(currentAd.getId())) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Skipping duplicate ad, adResponseId: " + currentAd.getId());
                            continue;
                        }
                    }


                    // Readiness is checked before a session is built, so no session is created for
                    // an ad that fails it.
                    if ( !AdResponseValidator.isReady(currentAd,new ComponentContext(),true) ){
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Skipping not ready ad, adResponseId: " + currentAd.getId());
                        continue;
                    }
                    AdSession session = adController.recoverAdSession(currentAd,recoveryScene);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> create recovery session" + " , adResponseId: " + currentAd.getId());
                    // A null session is skipped with only the preceding log line to show for it.
                    if (session == null) {
                        continue;
                    }
                    // The built session must also pass its own readiness check before it is
                    // queued.
                    if (!AdResponseValidator.isSessionReady(session)){
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Skipping not ready Session, adResponseId: " + currentAd.getId());
                        continue;
                    }

                    // 【优化点 3】再次检查是否已存在（双重检查，增企健壮性 ）这里是因为创建ad的时候会拷贝responseId，
                    if (currentAd.getId() != null && adController instanceof AdController) {
                        if (((AdController) adController).containsResponseId(currentAd.getId())) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Skipping duplicate ad 2, adResponseId: " + currentAd.getId());
                            continue;
                        }
                    }

                    // 标记为已添加，避免重复添加
                    controller.addRecoveredSession(session);
                    // Only sessions actually added are counted, and this count becomes
                    // recovery_size in the tracking event.
                    convertedCount++;

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Converted ad: " + currentAd.getId() + " (price: " + currentAd.getPrice() + "), sessionId: " + session.sessionId);
                    // In single mode the loop stops after the first added session and leaves the
                    // remaining candidates unconverted.
                    if (isSingle) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Converted one ad to SessionQueue, break");
                        break;
                    }
                }

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager" + recoveryScene + " >> Added " + convertedCount + " sessions to temp queue");

                return convertedCount;
            }
            // A controller that is not an AdController converts nothing.
            return 0;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdQueueRecoveryManager" + recoveryScene + " >> Failed to convert ads to sessions", e);
            // Returns the partial count rather than 0, so sessions already added are still
            // reported.
            return convertedCount;
        }
    }
}
