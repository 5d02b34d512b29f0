/*
 * Turns a banner click into a "template_click" event. It refreshes the presenter, packs the
 * presenter's config, the clicked URL and the loading flag into an EventMessage, and attaches a
 * BannerClickResultCallback built from the presenter's context, container, response, click
 * position and start time. It then hands the message to the presenter's executor. Exceptions on
 * this path are logged and not thrown to the caller.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.EventMessage;

/**
 * 广告点击处理器。
 * <p>
 * 封装广告点击事件处理逻辑。
 */
public final class BannerClickHandler implements ClickCallback {

    /**
     * Fixed at construction, and sent as the "clickUrl" parameter for every click this handler
     * processes.
     */
    public final String clickUrl;
    public final BannerPresenter presenter;

    /**
     * 构造函数。
     *
     * @param presenter 广告展示器
     * @param clickUrl  被点击的URL
     */
    public BannerClickHandler(BannerPresenter presenter, String clickUrl) {
        this.presenter = presenter;
        this.clickUrl = clickUrl;
    }

    /**
     * 处理广告点击。
     *
     * @param clickWithLoading 是否带加载提示
     */
    @Override
    public void onClick(boolean clickWithLoading) {
        try {
            // 在执行核心逻辑前刷新 Presenter 状态
            presenter.refreshState();

            // The executor is read only after refreshState has run; with no executor the click is
            // dropped silently, with nothing logged.
            FlowExecutor executor = presenter.executor;
            if (executor == null) return;

            EventMessage deliverMsg = new EventMessage();
            deliverMsg.eventName = "template_click";

            deliverMsg.params.put("config", presenter.config);
            deliverMsg.params.put("clickUrl", this.clickUrl);
            deliverMsg.params.put("click_with_loading", clickWithLoading);

            // The callback receives the flow's later click and tracking results. convertToClickPos
            // is evaluated at click time, so the position label matches the response the presenter
            // holds at that moment.
            deliverMsg.component = new BannerClickResultCallback(
                    presenter.flowContext,
                    presenter.container,
                    presenter.response,
                    convertToClickPos(),
                    presenter.startTime);

            executor.execute(deliverMsg);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] handleAdClick Failed: ", e));
        }
    }

    /**
     * 根据广告类型得到点击位置字符串。
     *
     * @return 点击位置字符串
     */
    private String convertToClickPos() {
        // A banner type gives "banner", and an ad type equal to "interstitial-banner" gives that
        // string. A null response or any other type gives an empty string. The banner check runs
        // first, so a response matching both yields "banner".
        if (presenter.response != null) {
            if (presenter.response.isBannerAdType()) {
                return "banner";
            }
            if ("interstitial-banner".equals(presenter.response.getAdType())) {
                return "interstitial-banner";
            }
        }
        return "";
    }
}
