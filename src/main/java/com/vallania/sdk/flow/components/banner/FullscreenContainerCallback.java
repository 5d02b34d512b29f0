/*
 * Connects a fullscreen container's callbacks to a BannerPresenter. API calls are executed through
 * ApiRegistry with the presenter's current adContext, and they are skipped when that context is
 * null. Exceptions are logged instead of thrown. State changes are ignored.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

public final class FullscreenContainerCallback implements BaseFullscreenContainer.ContainerCallback {

    public final BannerPresenter presenter;

    public FullscreenContainerCallback(BannerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onStateChanged(int state) {}

    @Override
    public final void onApiCall(ApiCallConfig config, ApiResultCallback callback) {
        try {
            final ComponentContext context = presenter.adContext;
            if (context != null) {
                ApiRegistry.INSTANCE.executeApi(config, context, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] executeApi Failed: " + e);
        }
    }
}
