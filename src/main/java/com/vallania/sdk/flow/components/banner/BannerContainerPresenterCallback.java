/*
 * Connects a banner container's callbacks to its BannerPresenter. API calls are executed through
 * ApiRegistry with the presenter's current adContext. A close is dispatched to the component
 * holder as "onAdClose". Both methods do nothing when adContext is null, and both log exceptions
 * instead of throwing.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.DefaultImageCallback;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;

public final class BannerContainerPresenterCallback implements BaseBannerContainer.BannerContainerCallback {
    public final BannerPresenter presenter;

    public BannerContainerPresenterCallback(BannerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onApiCall(ApiCallConfig config, DefaultImageCallback callback) {
        try {
            final ComponentContext context = presenter.adContext;
            // With no context the API is not executed and the callback is not handed on, so the
            // caller gets no result from this path.
            if (context != null) {
                ApiRegistry.INSTANCE.executeApi(config, context, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] executeApi Failed: " + e);
        }
    }

    @Override
    public final void onClose() {
        try {
            final ComponentContext context = presenter.adContext;
            // Both the context and its componentHolder must be present, or the close is dropped
            // silently.
            if (context != null && context.componentHolder != null) {
                context.componentHolder.dispatchCallback("onAdClose", null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onBannerClose Failed: " + e);
        }
    }
}
