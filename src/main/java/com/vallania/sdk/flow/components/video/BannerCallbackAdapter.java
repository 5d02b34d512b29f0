/*
 * Forwards the banner container's close and API-call callbacks into the flow through the
 * presenter's component context. A close becomes an onAdClose event dispatched on the context's
 * componentHolder. An API call goes to the shared ApiRegistry instance together with that context.
 * Both do nothing while the context is null, and both log any exception instead of propagating it.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.DefaultImageCallback;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.AdFlowManager;

/**
 * Banner 容器回调适配器
 */
public final class BannerCallbackAdapter implements BaseBannerContainer.BannerContainerCallback {

    public final VideoPlayPresenter presenter;

    public BannerCallbackAdapter(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClose() {
        try {
            // The context is read from the presenter on every call rather than cached, so a
            // context set or cleared on the presenter later is seen here.
            ComponentContext componentContext = presenter.componentContext;
            if (componentContext != null) {
                AdFlowManager extras = componentContext.componentHolder;
                if (extras != null) {
                    extras.dispatchEvent("onAdClose", null);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onBannerClose Failed: " + e);
        }
    }

    @Override
    public final void onApiCall(ApiCallConfig config, DefaultImageCallback callback) {
        try {
            ComponentContext componentContext = presenter.componentContext;
            if (componentContext != null) {
                // When the context is null the callback is never passed on, so the caller gets no
                // result for that config.
                ApiRegistry.instance.execute(config, componentContext, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] executeApi Failed: " + e);
        }
    }

}
