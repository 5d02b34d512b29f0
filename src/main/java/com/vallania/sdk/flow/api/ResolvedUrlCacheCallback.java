/*
 * Forwards each resolved URL to the provider's saveCacheUrl, passing it twice, along with the
 * weakly held component context.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;

class ResolvedUrlCacheCallback implements UrlResolveCallback {
    public final WeakReference<ComponentContext> contextRef;
    public final ClickHandlerApiProvider provider;

    public ResolvedUrlCacheCallback(ClickHandlerApiProvider provider, WeakReference<ComponentContext> contextRef) {
        this.provider = provider;
        this.contextRef = contextRef;
    }

    @Override
    public final void onResolved(String url) {
        // get() returns null once the context has been garbage collected, and that null is passed
        // on as is.
        ComponentContext context = contextRef.get();
        provider.saveCacheUrl(context, url, url);
    }
}
