/*
 * The session-path counterpart of BannerCacheQueryCallback. It receives the ad that
 * CurrentAdSessionsCallback selected, or null from the dispatch failure path. After logging a
 * duration point, it passes that result with the stored component, context and executor callback
 * to CacheVerifyComponent.handleQueryResult.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;

class SessionQueryCallback implements ApiResultCallback {
   public final MainThreadCallback executorCallback;
   public final ComponentContext context;
   public final CacheVerifyComponent component;

   public SessionQueryCallback(CacheVerifyComponent component, ComponentContext context, MainThreadCallback executorCallback) {
      this.component = component;
      this.context = context;
      this.executorCallback = executorCallback;
   }

   @Override
   public final void onResult(Object result) {
      VallaniaLog.logDuration(19);
      this.component.handleQueryResult(this.context, result, this.executorCallback);
   }
}
