/*
 * Recovers a banner ad session from stored ad responses for one unit id and always delivers the
 * outcome to the callback on the main thread. It queries up to a configured number of stored
 * responses, skips any whose id is already in the active registry's used set, and keeps the first
 * that passes validation. That response goes to the recovery manager's session factory. An empty
 * unit id, no rows, no usable row or any exception all yield a null session instead of skipping
 * the callback.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.MainThreadExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.ArrayList;

public final class BannerRecoveryTask implements Runnable {

    public final String unitId;

    public final BannerResultCallback callback;

    public final AdQueueRecoveryManager recoveryManager;

    public BannerRecoveryTask(AdQueueRecoveryManager recoveryManager, String unitId, BannerResultCallback callback) {
        this.recoveryManager = recoveryManager;
        this.unitId = unitId;
        this.callback = callback;
    }

    @Override
    public void run() {
        String source = "banner_recovery";
        AdSession session;
        try {
            if (TextUtils.isEmpty(unitId)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
                session = null;
            } else {
                // The settings value caps how many stored responses are read, so at most that many
                // candidates are checked in the loop below.
                int limit = SettingsHolder.Holder.instance.recoveryQueryLimit;
                ArrayList<AdResponse> responses = CampaignDbManager.Holder.getInstance().queryResponses(limit, unitId);
                if (!responses.isEmpty()) {
                    AdResponse found = null;
                    // Pick the first response that is not in use and passes validation
                    for (AdResponse response : responses) {
                        // A response whose id is already registered as in use is never handed out
                        // a second time.
                        if (IdSetUtils.contains(ActiveAdRegistry.usedResponseIds, response.getId())) {
                            continue;
                        }
                        // Each candidate is checked against a fresh ComponentContext, and the
                        // first one that passes ends the search.
                        if (AdResponseValidator.isValid(response, new ComponentContext(), true)) {
                            found = response;
                            break;
                        }
                    }
                    if (found == null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "AdQueueRecoveryManager [recoveryBannerSession] >> can not find ad adresponse for recovery");
                        session = null;
                    } else {
                        // The fixed source tag goes to the factory with the chosen response.
                        session = recoveryManager.sessionFactory.createSession(found, source);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "AdQueueRecoveryManager [recoveryBannerSession] >> no valid response in db, skip recovery");
                    session = null;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("AdQueueRecoveryManager [recoveryBannerSession] >> Exception : ", e));
            session = null;
        }
        MainThreadExecutor executor = ExecutorHub.mainExecutor;
        BannerResultCallback resultCallback = callback;
        // session is assigned in both the try and the catch, so it is not effectively final; this
        // final copy is what the lambda can capture.
        final AdSession session2 = session;
        executor.runOnMain(() -> {
            // A null callback drops the result, but the main-thread post still happens.
            if (resultCallback != null) {
                resultCallback.onResult(session2);
            }
        });
    }
}
