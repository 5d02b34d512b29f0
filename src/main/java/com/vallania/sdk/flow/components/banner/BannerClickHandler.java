/*
 * Turns a banner click into a "template_click" API request and runs it on the presenter's
 * executor. It calls the presenter's click-start tracking first. It then packs the presenter's
 * config, the click URL, the loading flag and the container's activity into the request params. A
 * ClickResultCallback is attached to report the outcome. Any exception is logged and not rethrown,
 * so a failed click never reaches the view layer.
 */
package com.vallania.sdk.flow.components.banner;

import android.app.Activity;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;

public final class BannerClickHandler implements ClickCallback {
    public final BannerPresenter presenter;
    public final String clickUrl;

    public BannerClickHandler(BannerPresenter presenter, String clickUrl) {
        this.presenter = presenter;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onClick(boolean clickWithLoading) {
        try {
            // This runs before the executor check, so click-start tracking happens even when no
            // request is sent.
            presenter.trackClickStart();

            if (presenter.executor == null) {
                return;
            }

            // When there is no container, a null activity is still put into the params under
            // "view_context".
            Activity viewContext = presenter.container != null ? presenter.container.getActivity() : null;
            MainThreadCallback executor = presenter.executor;

            ApiRequest apiRequest = new ApiRequest();
            apiRequest.apiKey = "template_click";
            apiRequest.params.put("config", presenter.config);
            apiRequest.params.put("clickUrl", clickUrl);
            apiRequest.params.put("click_with_loading", clickWithLoading);
            apiRequest.params.put("view_context", viewContext);

            // The banner check wins first. The position stays "" when adResponse is null or its
            // type is neither banner nor "interstitial-banner".
            String clickPosition = "";
            if (presenter.adResponse != null) {
                if (presenter.adResponse.isBannerAdType()) {
                    clickPosition = "banner";
                } else if ("interstitial-banner".equals(presenter.adResponse.getAdType())) {
                    clickPosition = "interstitial-banner";
                } else {
                    clickPosition = "";
                }
            }

            // clickStartTime is read after trackClickStart has run, and the result callback uses
            // it to compute the click duration.
            apiRequest.resultCallback = new ClickResultCallback(
                    presenter.adContext, presenter.container, presenter.adResponse, clickPosition, presenter.clickStartTime);

            executor.execute(apiRequest);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] handleAdClick Failed: " + e);
        }
    }
}
