/*
 * Forwards end-card clicks to the shared EndCardPresenter2 held in host. A brand click sends a
 * dravivan_choice_click event carrying the host's config, but only when both executor and config
 * are set. A CTA click reports endcard_click, or endcard2_click when presentationType is 2. In
 * that second case it also sends an OMSDK ad click for the host context.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.utils.OmsdkUtils;

/**
 * 结束卡点击监听器
 * 
 * 将点击事件转发给 EndCardPresenter2 处理
 */
public final class EndCardPresenter implements EndCardClickListener2 {

    public final EndCardPresenter2 host;

    public EndCardPresenter(EndCardPresenter2 presenter) {
        this.host = presenter;
    }

    /**
     * 处理品牌点击
     */
    public void onBrandClick() {
        EndCardPresenter2 presenter = host;
        try {
            if (presenter.executor != null && presenter.config != null) {
                EventMessage eventMessage = new EventMessage();
                eventMessage.name = "dravivan_choice_click";
                eventMessage.params.put("config", presenter.config);
                presenter.executor.execute(eventMessage);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] handleBrandClick Failed: ", e));
        }
    }

    /**
     * 处理 CTA 点击
     */
    public void onCtaClick() {
        EndCardPresenter2 presenter = host;
        try {
            String endCardEventName = presenter.presentationType == 2 ? "endcard2_click" : "endcard_click";
            presenter.reportEvent(endCardEventName, null);
            // The OMSDK click needs presentationType 2 and a non-null context. Its own failure is
            // logged separately, after the click report above has already been sent.
            if (presenter.presentationType == 2){
                FlowContext adContext = presenter.context;
                if (adContext == null) {
                    return;
                }
                try {
                    OmsdkUtils.sendAdClick(adContext);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardPresenter] omVideoAdClick Failed: " + e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] handleCtaClick Failed: ", e));
        }
    }
}
