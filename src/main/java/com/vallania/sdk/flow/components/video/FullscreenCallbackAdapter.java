/*
 * Forwards fullscreen container callbacks to the presenter: API calls run through the shared
 * ApiRegistry with the presenter's component context, while state changes are ignored.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * 全屏容器回调适配器
 */
public final class FullscreenCallbackAdapter implements BaseFullscreenContainer.ContainerCallback {

    /**
     * The context is read from this presenter on each call rather than at construction, so a
     * context assigned later is still picked up.
     */
    public final VideoPlayPresenter presenter;

    public FullscreenCallbackAdapter(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Every state value is ignored.
     */
    @Override
    public final void onStateChanged(int state) {
    }

    /**
     * Without a component context the call is dropped and this method does not call callback.
     */
    @Override
    public final void onApiCall(ApiCallConfig config, ApiResultCallback callback) {
        ComponentContext componentContext = presenter.componentContext;
        if (componentContext != null) {
            ApiRegistry.instance.execute(config, componentContext, callback);
        }
    }

}
