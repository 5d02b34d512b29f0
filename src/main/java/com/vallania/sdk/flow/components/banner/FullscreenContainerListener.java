/*
 * Forwards API calls from a fullscreen container to ApiRegistry, pairing each request with the
 * presenter's flow context. The listener keeps only the presenter and reads its flowContext on
 * every call, so a context set after construction is used by later calls.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * 全屏Container回调监听器。
 * <p>
 * 负责处理全屏Container中需要Presenter配合的逻辑。
 */
public final class FullscreenContainerListener implements BaseFullscreenContainer.ContainerCallback {
    /**
     * A strong reference, unlike the weak references held by BannerClickResultCallback.
     */
    public final BannerPresenter presenter;

    public FullscreenContainerListener(BannerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void executeApi(ApiCallConfig config, ApiResultCallback callback) {
        // With no flow context the call is dropped and the callback never runs. Registry
        // exceptions are logged and not propagated.
        try {
            final ComponentContext flowContext = presenter.flowContext;
            if (flowContext != null) {
                // The callback is passed through unchanged, so whether and when it runs is decided
                // by the registry.
                ApiRegistry.INSTANCE.execute(config, flowContext, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] executeApi Failed: ", e));
        }
    }
}
