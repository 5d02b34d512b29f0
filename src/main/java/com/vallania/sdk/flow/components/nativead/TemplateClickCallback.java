/*
 * Runs when the click helper passes on an ad click: it prepares the presenter, then sends a
 * template_click request through the presenter's executor with the config, click URL, loading
 * flag, host Activity and a click callback built from the presenter's media view, response and
 * click views.
 */
package com.vallania.sdk.flow.components.nativead;

import android.app.Activity;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.ActivityFinder;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;

public final class TemplateClickCallback implements ClickCallback {
    public final NativeImagePresenter context;
    public final String clickUrl;

    public TemplateClickCallback(NativeImagePresenter context, String clickUrl) {
        this.context = context;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void handleClick(boolean isSendRequest) {
        try {
            context.prepareClick();
            Activity activity = ActivityFinder.findActivity(context.container.rootView);
            MainThreadCallback executor = context.executor;
            ApiRequest template_click = new ApiRequest();
            template_click.type = "template_click";
            template_click.params.put("config", context.config);
            template_click.params.put("clickUrl", clickUrl);
            // isSendRequest from the click helper becomes the click_with_loading flag.
            template_click.params.put("click_with_loading", isSendRequest);
            template_click.params.put("view_context", activity);
            template_click.callback = new NativeAdClickCallback(context.mediaView, context.adResponse, context.clickViews);
            executor.execute(template_click);
        } catch (Exception e) {
            // Any exception, such as a missing executor or container, is logged and the click
            // request is not sent.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeImagePresenter] handleClick Failed: ", e));
        }
    }
}
