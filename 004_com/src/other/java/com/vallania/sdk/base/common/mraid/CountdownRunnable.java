/*
 * Advances a circular progress view by one tick, keeps the value within 0–100 and refreshes the
 * remaining-seconds label whenever progress is a multiple of progressStep. It then reposts the
 * view's timer after timeMillis/100, so 100 ticks span timeMillis.
 */
package com.vallania.sdk.base.common.mraid;

import java.math.BigDecimal;

public final class CountdownRunnable implements Runnable {
    public final CircleProgressView view;

    public CountdownRunnable(CircleProgressView progressView) {
        view = progressView;
    }

    @Override
    public final void run() {
        // Removes any pending post of this runnable before the next tick is scheduled.
        view.removeCallbacks(this);
        switch (view.progressType.ordinal()) {
            case 0:
                view.progress++;
                break;
            case 1:
                view.progress--;
                break;
        }
        // A value outside 0–100 is clamped, and the method returns without reposting, which ends
        // the countdown.
        if (view.progress < 0 ||
                view.progress > 100) {
            if (view.progress > 100) {
                view.progress = 100;
            } else if (view.progress < 0) {
                view.progress = 0;
            }
            return;
        }

        if (view.timeMillis == 0L) {
            view.progress = 100;
        }
        // The progressStep check also keeps the modulo from dividing by zero.
        if (view.progressStep != 0 && view.progress % view.progressStep == 0) {
            // Example: timeSeconds 5 and progress 30 give 1.5, which rounds half-up to 2, so the
            // label reads 3. At progress 100 the label is empty.
            BigDecimal bg = new BigDecimal(Double.toString((double) view.timeSeconds * view.progress / 100));
            int cSec = bg.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            int remainingCount = view.timeSeconds - cSec;
            view.setText(remainingCount == 0 ? "" : String.valueOf(remainingCount));
        }
        view.invalidate();
        if (view.timeMillis != 0L) {
            view.postDelayed(view.timer, view.timeMillis / 100);
        }
    }
}
