/*
 * Tries to rebuild a banner session from ads already stored in CampaignStore. run queries stored
 * ads for the unit under the loaded settings' adType. It takes the first ad that
 * AdResponseStatusManager has not marked used and that AdControlUtil reports ready, and asks the
 * manager's host to restore a session from it. showAfterRecovery is always called, with null when
 * the unit id is empty, nothing qualifies or an exception occurs.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.AdControlUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.ArrayList;
import java.util.Iterator;

public final class BannerRecoveryTask implements Runnable {
    public final BannerRecoveryCallback callback;
    public final String unitId;
    public final AdQueueRecoveryManager manager;

    public BannerRecoveryTask(AdQueueRecoveryManager manager, BannerRecoveryCallback callback, String unitId) {
        this.manager = manager;
        this.callback = callback;
        this.unitId = unitId;
    }

    @Override
    public final void run() {
        ZAd session = null;

        BannerRecoveryCallback callback = this.callback;
        AdQueueRecoveryManager manager = this.manager;
        String unitId = this.unitId;

        String stage = "banner_recovery";

        AdResponse response;
        try {
            if (TextUtils.isEmpty(unitId)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
            } else {
                AppSettingManager instance = AppSettingHolder.settingManager;
                // The settings update check is only scheduled, not awaited, so adType below comes
                // from the settings already loaded.
                ExecutorManager.executeLight(new AppSettingInitTask(instance, false, "queryAdResponseFromDbOnce"), "AppSetting_checkUpdate");
                int adType = instance.settings.adType;
                ArrayList validAds = CampaignStore.getInstance().queryValidAds(adType, unitId);
                if (!validAds.isEmpty()) {
                    response = null;
                    Iterator adIterator = validAds.iterator();

                    while (adIterator.hasNext()) {
                        AdResponse candidate = (AdResponse) adIterator.next();
                        if (AdResponseStatusManager.isUsed(candidate.getId())) {
                            continue;
                        }

                        // Each candidate gets a fresh ComponentContext for its readiness check.
                        ComponentContext context = new ComponentContext();
                        if (AdControlUtil.isAdResponseReady(candidate, context, true)) {
                            response = candidate;
                            break;
                        }
                    }

                    if (response == null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> can not find ad adresponse for recovery");
                    } else {
                        session = manager.host.restoreSession(response, stage);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> no valid response in db, skip recovery");
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("AdQueueRecoveryManager [recoveryBannerSession] >> Exception : ", e));
        }

        // Outside the try so the callback fires on every path.
        callback.showAfterRecovery(session);
    }
}
