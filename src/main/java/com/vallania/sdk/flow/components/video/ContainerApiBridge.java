/*
 * Routes API requests from the fullscreen container through the shared ApiRegistry using the
 * presenter's flow context.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

public final class ContainerApiBridge implements BaseFullscreenContainer.ContainerCallback {
    public final VideoPlayPresenter presenter;

    public ContainerApiBridge(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void executeApi(ApiCallConfig config, ApiResultCallback listener) {
        // There is no try/catch here, unlike the banner bridge, so an exception from the registry
        // reaches the container. With no flow context the request is dropped without calling the
        // listener.
        if (presenter.flowContext != null) {
            ApiRegistry.INSTANCE.execute(config, presenter.flowContext, listener);
        }
    }
}
