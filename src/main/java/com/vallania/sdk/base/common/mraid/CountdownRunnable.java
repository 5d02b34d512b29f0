/*
 * Runs one tick of a CountdownView. It moves progress by one toward the end that the progress type
 * points to, refreshes the seconds text at step boundaries, redraws, and posts itself again after
 * timeMillis / 100 ms, so a full run takes 100 ticks.
 */
package com.vallania.sdk.base.common.mraid;

import java.math.BigDecimal;

/**
 * 
 *
 * 倒计时的 Runnable
 */
public final class CountdownRunnable implements Runnable {
  public final CountdownView countdown;

  public CountdownRunnable(CountdownView countdown) {
    this.countdown = countdown;
  }

  @Override
  public final void run() {
    // Dropping any pending post of this runnable keeps only one tick queued at a time.
    countdown.removeCallbacks(this);
    switch (countdown.progressType.ordinal()) {
      case 0:
        ++countdown.progress;
        break;

      case 1:
        --countdown.progress;
        break;

      default:
        break;//none

    }

    // Stepping past 0 or 100 clamps progress and returns without reposting, which ends the loop.
    if (countdown.progress < 0 || countdown.progress > 100) {
      countdown.progress = countdown.progress > 100 ? 100 : (countdown.progress < 0 ? 0 : countdown.progress);
      return;
    }

    if (countdown.timeMillis == 0) {
      countdown.progress = 100;
    }

    // With 5 seconds, progressStep is 20. At progress 80, elapsed is round(5*80/100) = 4, so the
    // text shows 1. At progress 100, elapsed is 5, so the text is cleared.
    if (countdown.progressStep != 0 && countdown.progress % countdown.progressStep == 0) {
      int elapsed = new BigDecimal(Double.toString((double) countdown.timeSeconds * countdown.progress / 100))
        .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

      int s = countdown.timeSeconds - elapsed;

      countdown.setText(s == 0 ? "" : (String.valueOf(s)));
    }

    countdown.invalidate();

    if (countdown.timeMillis != 0) {
      countdown.postDelayed(countdown.countdownRunnable, countdown.timeMillis / 100);
    }
  }
}
