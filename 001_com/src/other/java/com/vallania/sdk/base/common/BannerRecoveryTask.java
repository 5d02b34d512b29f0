/*
 * Looks up stored ad responses for one unit id and turns the first usable one into an AdSession.
 * The result goes to a listener on the main queue. The task reads a row cap from settings and
 * queries the DAO. It skips responses whose ids are already in ActiveAdRegistry.activeIds, then
 * keeps the first candidate that AdControllerUtil.isResponseValid accepts and builds the session
 * through the recovery manager's session factory. An empty unit id, no rows, no usable row, or any
 * exception all become a null result, so the listener is always scheduled.
 */
package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;

import java.util.ArrayList;

public final class BannerRecoveryTask implements Runnable {
    /**
     * Supplies the sessionFactory that turns the chosen response into a session.
     */
    public final AdQueueRecoveryManager recoveryManager;
    public final String unitId;
    /**
     * May be null, in which case the result is computed and then dropped.
     */
    public final BannerRecoveryListener callback;

    public BannerRecoveryTask(AdQueueRecoveryManager recoveryManager, String unitId, BannerRecoveryListener callback) {
        this.recoveryManager = recoveryManager;
        this.unitId = unitId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String source = "banner_recovery";
        AdSession recoveredSession;
        try {
            if (TextUtils.isEmpty(unitId)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
                recoveredSession = null;
            } else {
                // The recoveryLimit setting caps how many rows the DAO query may return for this
                // unit.
                int limit = SettingsHolder.instance.settings.recoveryLimit;
                ArrayList list = AdResponseRepository.instance.getDao().queryResponses(limit, unitId);
                if (!list.isEmpty()) {
                    AdResponse response = null;
                    int index = 0;
                    int size = list.size();
                    // The list order sets priority, and the first candidate that is both untracked
                    // and valid wins. For example, with [A (active id), B (invalid), C (valid), D
                    // (valid)], A and B are skipped and C is chosen without D being checked.
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        AdResponse candidate = (AdResponse) item;
                        // Skip responses whose ids are already tracked
                        if (IdSetUtil.contains(ActiveAdRegistry.activeIds, candidate.getId())) {
                            continue;
                        }
                        // Each candidate is checked against its own fresh FlowContext.
                        if (AdControllerUtil.isResponseValid(candidate, new FlowContext(), true)) {
                            response = candidate;
                            break;
                        }
                    }
                    if (response == null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "AdQueueRecoveryManager [recoveryBannerSession] >> can not find ad adresponse for recovery");
                        recoveredSession = null;
                    } else {
                        // The "banner_recovery" source string is passed along with the response so
                        // the created session carries its origin.
                        recoveredSession = recoveryManager.sessionFactory.create(response, source);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "AdQueueRecoveryManager [recoveryBannerSession] >> no valid response in db, skip recovery");
                    recoveredSession = null;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("AdQueueRecoveryManager [recoveryBannerSession] >> Exception : ", e));
            recoveredSession = null;
        }
        // Copied to a final local because the lambda below needs an effectively final capture.
        final AdSession result = recoveredSession;
        // Null results are posted as well, so the listener must treat null as "nothing recovered".
        ExecutorProvider.mainQueue.execute(() -> {
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
}
