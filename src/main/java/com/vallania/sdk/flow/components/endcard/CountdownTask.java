/*
 * Runnable that counts down the close delay once per second on the presenter's handler. When the
 * count passes zero, it clears the presenter's task reference and calls updateCloseState(false).
 */
package com.vallania.sdk.flow.components.endcard;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class CountdownTask implements Runnable {
    public final EndCardController presenter;
    public int remainingSeconds;

    public CountdownTask(EndCardController presenter, int seconds) {
        this.presenter = presenter;
        this.remainingSeconds = seconds;
    }

    @Override
    public void run() {
        try {
            // Decrements before checking, so a task created with 3 runs four times (2, 1, 0, then
            // -1) before it stops rescheduling.
            remainingSeconds--;
            if (remainingSeconds < 0) {
                presenter.closeCountdownTask = null;
                presenter.updateCloseState(false);
            } else {
                presenter.handler.postDelayed(this, 1000);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] startCountdown Failed: ", e));
        }
    }
}
