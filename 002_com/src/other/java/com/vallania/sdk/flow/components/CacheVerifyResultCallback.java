/*
 * Completes the cache_verify step from a session lookup result. An AdResponse result is stored in
 * the context under "cached_ad_response" and counts as success. With no response, the step
 * succeeds only if the context already holds "memory_cache_ad", which is checked but not copied.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;

class CacheVerifyResultCallback implements ApiResultCallback {
  public final FlowContext context;
  public final FlowExecutor executor;
  public final CacheVerifyComponent component;

  public CacheVerifyResultCallback(CacheVerifyComponent component, FlowContext context, FlowExecutor executor) {
    this.component = component;
    this.context = context;
    this.executor = executor;
  }

  @Override
  public final void onResult(Object result) {
    try {
      boolean componentResult = false;
      try {
        AdResponse adResponse = null;
        // Results that are not AdResponse instances, including null, are treated as no response.
        if (result instanceof AdResponse)
          adResponse = (AdResponse)result;
        if (adResponse != null) {
          this.context.put("cached_ad_response", adResponse);
          componentResult = true;
        } else {
          // A value here that is not an AdResponse throws ClassCastException. The inner catch
          // handles it, and the step reports failure.
          AdResponse memoryCacheAd = (AdResponse) this.context.get("memory_cache_ad");
          if (memoryCacheAd != null) {
            componentResult = true;
          }
        }
      } catch (Exception exception) {
        // The exception is only logged, and componentResult keeps whatever value it had, so a
        // throw before success is set ends in failure.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "handleQueryResult, e = ", exception);
      }
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Cache verification finished, componentResult = " + componentResult);
      if (componentResult) {
        this.component.finishComponent(this.executor, true, null, this.context);
      } else {
        ComponentError componentError = ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Current no Cached response");
        this.component.finishComponent(this.executor, false, componentError, this.context);
      }
    } catch (Exception exception) {
      // If logging or finishing above throws, the component is still finished as failed and
      // carries the exception message.
      this.component.finishComponent(this.executor, false,
          ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + exception.getMessage()), this.context);
    }
  }
}
