/*
 * Handles a user close on a created banner. It reports a "banner_first_close" tracking event built
 * from the presenter's response and flow context, then closes the container. A tracking failure is
 * logged and never stops the close.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

/**
 * 负责处理横幅广告的"关闭"事件。
 * 它解耦了UI事件和Presenter的逻辑。
 */
public final class BannerCloseHandler {
    public final BannerPresenter presenter;
    public final BannerContainer container;

    public BannerCloseHandler(BannerPresenter presenter, BannerContainer container) {
        this.presenter = presenter;
        this.container = container;
    }

    /**
     * 当广告已创建后点击关闭
     */
    public void closeBanner() {
        // Both values are read from the presenter at close time, so presenter must be non-null.
        ComponentContext flowContext = presenter.flowContext;
        AdResponse response = presenter.response;
        try {
            TrackEvent trackEvent = new TrackEvent(response, flowContext, "banner_first_close");
            EventTracker.getInstance().track(trackEvent);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] trackBannerContainerCreateSuccess Failed: ", e));
        }
        // With a null container only the tracking event is reported.
        if (container != null) {
            container.close();
        }
    }
}
