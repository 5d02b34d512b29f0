/*
 * Carries one banner cache check's component, context and executor callback into the queryCachedAd
 * lookup. When the lookup finishes, it hands the result back to handleQueryResult together with
 * those same three values.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;

class BannerCacheQueryCallback implements ApiResultCallback {
   public final CallbackWrapper executorCallback;
   public final ComponentContext context;
   public final CacheVerifyComponent component;

   public BannerCacheQueryCallback(CacheVerifyComponent component, ComponentContext context, CallbackWrapper executorCallback) {
      this.component = component;
      this.context = context;
      this.executorCallback = executorCallback;
   }

   @Override
   public final void onResult(Object result) {
      // result is the AdResponse that queryCachedAd picked, or null when no campaign was usable or
      // the lookup threw.
      this.component.handleQueryResult(this.context, result, this.executorCallback);
   }
}
