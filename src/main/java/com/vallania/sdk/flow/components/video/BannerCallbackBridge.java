/*
 * Adapts the banner container's callback interface to the presenter's flow context. A banner close
 * becomes an onAdClose dispatch, and API requests from the banner are routed through the shared
 * ApiRegistry with that context. Both methods do nothing when flowContext is null, and they log
 * any exception instead of rethrowing it.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.callback.IconLoadRequest;
import com.vallania.sdk.flow.components.BaseBannerContainer;

public final class BannerCallbackBridge implements BaseBannerContainer.BannerContainerCallback {
    public final VideoPlayPresenter presenter;

    public BannerCallbackBridge(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBannerClose() {
        try {
            if (presenter.flowContext != null && presenter.flowContext.dispatcher != null) {
                presenter.flowContext.dispatcher.dispatch("onAdClose", null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [VideoPlayPresenter] onBannerClose Failed: ", e));
        }
    }

    @Override
    public void executeApi(ApiCallConfig config, IconLoadRequest listener) {
        try {
            if (presenter.flowContext != null) {
                ApiRegistry.INSTANCE.execute(config, presenter.flowContext, listener);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [VideoPlayPresenter] executeApi Failed: ", e));
        }
    }
}
