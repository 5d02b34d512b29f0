package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;

/**
 * Background task that rebuilds a banner session from the responses cached in the database: the
 * first one, highest price first, that is not in use yet becomes a session of the banner
 * controller. The callback always gets the session, or null when nothing was recovered.
 */
public final class BannerSessionRecoveryTask implements Runnable {
    /** how many cached responses are looked at */
    public static final int QUERY_LIMIT = 10;

    public final AdQueueRecoveryManager manager;
    public final String unitId;
    public final ResultCallback callback;

    public BannerSessionRecoveryTask(AdQueueRecoveryManager manager, String unitId, ResultCallback callback) {
        this.manager = manager;
        this.unitId = unitId;
        this.callback = callback;
    }

    @Override
    public void run() {
        AdSession session = null;
        try {
            if (TextUtils.isEmpty(unitId)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> UnitId is empty, skip recovery");
            } else {
                ArrayList<AdResponse> validAds = AdResponseStore.INSTANCE.query(QUERY_LIMIT, unitId);
                for (AdResponse candidate : validAds) {
                    if (candidate == null || AdResponseStatusManager.isUsed(AdType.BANNER, candidate.getId())) {
                        continue;
                    }
                    session = manager.adController.recoverAdSession(candidate, "banner_recovery");
                    if (session != null) {
                        break;
                    }
                }
                if (session == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> can not find ad adresponse for recovery");
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdQueueRecoveryManager [recoveryBannerSession] >> Exception : " + e);
        }
        if (callback != null) {
            callback.onResult(session);
        }
    }
}
