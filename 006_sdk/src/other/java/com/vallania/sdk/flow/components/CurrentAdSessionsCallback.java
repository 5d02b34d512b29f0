/*
 * Picks one usable ad session from a list returned by an API call and hands it to the wrapped
 * callback. The raw list is narrowed by AdSessionManager for the stored session key, then scanned
 * in order, and the first entry that AdResponseValidator accepts is forwarded. A result that is
 * not a List, or an exception while filtering or validating, forwards null instead.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.AdSessionManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.Iterator;
import java.util.List;

class CurrentAdSessionsCallback implements ApiResultCallback {
    /**
     * Passed as the key to filterSessions; the constructor fills it from its scene argument.
     */
    public final String sessionKey;

    public final ApiResultCallback verifyCallback;


    public CurrentAdSessionsCallback(String scene, ApiResultCallback callback) {
        this.verifyCallback = callback;
        this.sessionKey = scene;
    }

    @Override
    public final void onApiResult(Object callbackResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, result = " + callbackResult);
        // instanceof is false for null too, so a null result also forwards null.
        if (!(callbackResult instanceof List)) {
            verifyCallback.onApiResult(null);
            return;
        }
        try {
            List respList = (List) callbackResult;
            // The filtered list's order decides which session wins, because the loop below stops
            // at the first valid one.
            List<AdResponse> list = AdSessionManager.Companion.getInstance().filterSessions(this.sessionKey, respList, 3);
            AdResponse validResponse = null;
            Iterator<AdResponse> itr = list.iterator();
            while (itr.hasNext()) {
                AdResponse resp = itr.next();
                if (AdResponseValidator.validate(resp, true)) {
                    validResponse = resp;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);
            // validResponse stays null when no entry passes validation, so the wrapped callback
            // gets null for an empty or fully rejected list.
            verifyCallback.onApiResult(validResponse);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("custom_obtain_current_ad_sessions, Exception = ", e));
            verifyCallback.onApiResult(null);
        }

    }

}
