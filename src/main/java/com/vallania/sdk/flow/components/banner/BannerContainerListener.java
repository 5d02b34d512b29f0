/*
 * Forwards events raised by the base banner container to the presenter's flow context. A close
 * becomes an "onAdClose" dispatch through the context's AdFlowManager, and API calls run through
 * the shared ApiRegistry with that context. Each path reads the context at call time, skips
 * silently when it is missing, and logs failures instead of throwing.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.IconLoadRequest;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * 桥接Container层事件到Presenter的监听器。
 * <p>
 * 主要处理Container层触发的事件，如关闭、API调用等。
 */
public final class BannerContainerListener implements BaseBannerContainer.BannerContainerCallback {
    public final BannerPresenter presenter;

    public BannerContainerListener(BannerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBannerClose() {
        try {
            final ComponentContext flowContext = presenter.flowContext;
            if (flowContext != null && flowContext.componentHolder != null) {
                flowContext.componentHolder.dispatch("onAdClose", null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] onBannerClose Failed: ", e));
        }
    }

    @Override
    public void executeApi(ApiCallConfig config, IconLoadRequest callback) {
        try {
            final ComponentContext flowContext = presenter.flowContext;
            if (flowContext != null) {
                // When the context is missing, the callback is never invoked, so a caller waiting
                // on it gets no answer.
                ApiRegistry.INSTANCE.execute(config, flowContext, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] executeApi Failed: ", e));
        }
    }
}
