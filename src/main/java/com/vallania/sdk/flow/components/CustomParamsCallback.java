/*
 * Receives the answer to the "custom_obtain_current_ad_sessions" event and treats a List as
 * session ids. It asks AdResponseStore.queryBySessions for the unit's matching responses, passing
 * the argument 3, and forwards the first downloaded response, or null, to the wrapped
 * QueryResultLogCallback. Every path, including the exception path, forwards exactly one result,
 * so the verify flow always ends.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdResponseStore;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.List;

class CustomParamsCallback implements ApiResultCallback {
    public final ApiResultCallback callback;
    public final String adUnitId;
    public CustomParamsCallback(String adUnitId, ApiResultCallback callback) {
        this.callback = callback;
        this.adUnitId = adUnitId;
    }
    @Override
    public final void onResult(Object result) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, result = " + result);
            // Null and non-List answers are forwarded as null, so handleQueryResult falls back to
            // the memory cache.
            if (!(result instanceof List)) {
                ((QueryResultLogCallback)callback).onResult(null);
                return;
            }

            List ids = (List) result;
            AdResponse validResponse = null;

            // Unlike queryCachedAd, this path neither checks nor marks the used status of a
            // response.
            List<AdResponse> responses = AdResponseStore.Companion.getInstance().queryBySessions(adUnitId, ids, 3);
            for (AdResponse response : responses) {
                if (DownloadChecker.isDownloaded(response, true)) {
                    validResponse = response;
                    break;
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);
            ((QueryResultLogCallback)callback).onResult(validResponse);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("custom_obtain_current_ad_sessions, Exception = ", e));
            ((QueryResultLogCallback)callback).onResult(null);
        }
    }
}
