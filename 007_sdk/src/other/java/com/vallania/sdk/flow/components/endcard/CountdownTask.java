/*
 * Ticks an end-card countdown once per second on the host presenter's handler. Each run decrements
 * remainingSeconds and reposts itself while the count is not negative. Once the count drops below
 * zero, it marks the host's close button visible and tells the container the countdown ended.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

/**
 * 结束卡计时器
 */
public final class CountdownTask implements Runnable {

    public final EndCardPresenter2 host;
    public int remainingSeconds;

    public CountdownTask(EndCardPresenter2 host, int initialSeconds) {
        this.host = host;
        this.remainingSeconds = initialSeconds;
    }

    @Override
    public void run() {
        try {
            remainingSeconds--;
            // With initialSeconds 3, runs see 2, 1 and 0 and repost each time. The fourth run sees
            // -1, stops rescheduling and ends the countdown.
            if (remainingSeconds < 0) {
                host.closeButtonVisible = true;
                EndCardContainer container = host.container;
                if (container != null) {
                    ((BaseFullscreenContainer) container).onCountdownEnd();
                }
                return;
            }
            host.handler.postDelayed(this, 1000L);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] startCountdown Failed: ", e));
        }
    }
}
