/*
 * Completes CacheVerifyComponent's check once the cache lookup API returns. An AdResponse result
 * is stored in the context under "cached_ad_response" and counts as a hit. Any other result,
 * including null, falls back to whether "memory_cache_ad" is present in the context. A hit
 * finishes the component successfully with no error. A miss finishes it with
 * LOAD_FAILED_INTERNAL_ERROR, and so does an exception, whose message is appended.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.components.IComponent.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;

class CacheVerifyResultCallback implements ApiResultCallback {
    public final CacheVerifyComponent cacheVerifyComponent;
    /**
     * Shared with CacheVerifyComponent, which later reads the stored response through it.
     */
    public final ComponentContext flowContext;
    public final ComponentCallback componentCallback;

    public CacheVerifyResultCallback(CacheVerifyComponent cacheVerifyComponent, ComponentContext flowContext, ComponentCallback componentCallback) {
        this.cacheVerifyComponent = cacheVerifyComponent;
        this.flowContext = flowContext;
        this.componentCallback = componentCallback;
    }

    @Override
    public final void onResult(final Object componentResult) {
        try {
            AdResponse cachedResponse = null;
            if (componentResult instanceof AdResponse) {
                cachedResponse = (AdResponse) componentResult;
            }
            boolean hasCachedResponse;
            if (cachedResponse != null) {
                this.flowContext.put("cached_ad_response", cachedResponse);
                hasCachedResponse = true;
            } else {
                // fall back to the ad kept in memory cache
                hasCachedResponse = (AdResponse) this.flowContext.get("memory_cache_ad") != null;
            }
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "Cache verification finished, componentResult = " + hasCachedResponse);
            if (hasCachedResponse) {
                this.cacheVerifyComponent.finish(this.componentCallback, true, null, this.flowContext);

            } else {
                ComponentError createCustomInternalMsg = ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Current no Cached response");
                this.cacheVerifyComponent.finish(this.componentCallback, false, createCustomInternalMsg, this.flowContext);
            }
        } catch (Exception e) {
            // finish on this path is reached only if the normal-path finish or the context access
            // threw.
            this.cacheVerifyComponent.finish(this.componentCallback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Cache verification failed " + e.getMessage()), this.flowContext);
        }
    }

}
