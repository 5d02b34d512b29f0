/*
 * Receives the outcome of a native image click and turns it into tracking. It first has the
 * presenter report the click start. It then posts a template_click event carrying the presenter's
 * config, the click URL and the loading flag, with a ClickTrackingCallback attached to report the
 * results. The presenter's executor, context and response are all read on each click.
 */
package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.EventMessage;

/**
 * 原生图片广告点击处理回调。
 * 点击被处理后，负责上报点击开始并发送 template_click 事件。
 */
public final class ClickHandleCallback implements ClickCallback {
    public final NativeImagePresenter presenter;

    public final String clickUrl;

    public ClickHandleCallback(NativeImagePresenter presenter, String clickUrl) {
        this.presenter = presenter;
        this.clickUrl = clickUrl;
    }


    @Override // ClickCallback
    public final void onClick(boolean withLoading) {
        NativeImagePresenter nativeImagePresenter = this.presenter;
        String url = this.clickUrl;
        try {
            // sendAdClick must run first because it sets clickStartTime. The tracking callback
            // built below copies that value to measure click duration.
            nativeImagePresenter.sendAdClick();
            FlowExecutor flowExecutor = nativeImagePresenter.executor;
            EventMessage eventMessage = new EventMessage();
            eventMessage.name = "template_click";
            eventMessage.params.put("config", nativeImagePresenter.config);
            eventMessage.params.put("clickUrl", url);
            eventMessage.params.put("click_with_loading", Boolean.valueOf(withLoading));
            eventMessage.callback = new ClickTrackingCallback(nativeImagePresenter.adContext, nativeImagePresenter.adResponse, nativeImagePresenter.clickStartTime);
            flowExecutor.execute(eventMessage);
        } catch (Exception e) {
            // Any failure, including a null presenter, is only logged, and no event is sent.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [NativeImagePresenter] handleClick Failed: ", e));
        }
    }
}
