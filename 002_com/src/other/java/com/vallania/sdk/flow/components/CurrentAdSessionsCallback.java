/*
 * Adapter that receives the host's answer to the current-ad-sessions event and forwards one
 * AdResponse, or null, to the wrapped callback. A List answer is sorted for the unit by
 * AdSessionManager. The first entry that passes AdResponseUtil.checkResponseIsValid is forwarded.
 * Any other answer or exception forwards null.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.interstitialads.MessageUtil;
import com.vallania.sdk.base.common.AdSessionManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdResponseUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CurrentAdSessionsCallback implements ApiResultCallback {
  public final ApiResultCallback callback;
  public final String unitId;

  public CurrentAdSessionsCallback(String unitId, ApiResultCallback callback) {
    this.callback = callback;
    this.unitId = unitId;
  }

  @Override
  public final void onResult(Object result) {
    try {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, result = " + result);
      AdResponse validResponse = null;
      // Anything that is not a List, including null, skips the sort and forwards null.
      if (result instanceof List) {
        List responseList = (List) result;
        // The cast requires obtainResponseSorted to return an ArrayList. Any other type throws and
        // is handled by the catch, which forwards null.
        ArrayList<AdResponse> sortedList = (ArrayList<AdResponse>) AdSessionManager.Holder.getInstance().obtainResponseSorted(this.unitId, responseList, 3);
        Iterator<AdResponse> iterator = sortedList.iterator();
        while (iterator.hasNext()) {
          AdResponse candidate = iterator.next();
          // The sort order decides priority, so the earliest valid entry wins even if later ones
          // are also valid.
          if (AdResponseUtil.checkResponseIsValid(candidate, true)) {
            validResponse = candidate;
            break;
          }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);
        this.callback.onResult(validResponse);
        return;
      }
      this.callback.onResult(null);
    } catch (Exception exception) {
      // Errors are logged and turned into a null result, so the downstream callback still receives
      // an answer.
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageUtil.concat("custom_obtain_current_ad_sessions, Exception = ", exception));
      this.callback.onResult(null);
    }
  }
}
