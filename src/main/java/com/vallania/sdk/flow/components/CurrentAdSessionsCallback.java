package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.CampaignStore;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the current ad sessions from the dispatcher and keeps those that queryBySessions
 * returns for this unit. It then passes on the first one that DownloadChecker accepts, or null.
 */
class CurrentAdSessionsCallback implements ApiResultCallback {
   public final ApiResultCallback callback;
   public final String adUnitId;

   public CurrentAdSessionsCallback(String adUnitId, ApiResultCallback callback) {
      this.callback = callback;
      this.adUnitId = adUnitId;
   }

   @Override
   public final void onResult(Object result) {
      try {
         VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, result = " + result);
         // Any result that is not a List, including null, counts as no cached ad.
         if (!(result instanceof List)) {
            this.callback.onResult(null);
            return;
         }
         List responses = (List) result;

         AdResponse validResponse = null;
         // The order returned by queryBySessions decides which valid response is picked.
         ArrayList<AdResponse> sortResponses = CampaignStore.instance.queryBySessions(this.adUnitId, responses, 3);
         for (AdResponse adResponse : sortResponses) {
            if (DownloadChecker.isDownloaded(adResponse, true)) {
               validResponse = adResponse;
               break;
            }
         }

         VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "custom_obtain_current_ad_sessions, validResponse = " + validResponse);
         this.callback.onResult(validResponse);
      } catch (Exception e) {
         VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("custom_obtain_current_ad_sessions, Exception = ", e));
         this.callback.onResult(null);
      }

   }
}
