/*
 * Counts touch-down events on a ClickImageView and has handleTouch report, through its return
 * value, whether the click limit has been reached. reset sets the count back to zero so counting
 * starts over.
 */
package com.vallania.sdk.base.common.view.click.strategy;

import android.view.MotionEvent;

import com.vallania.sdk.base.common.view.click.ClickImageView;

public final class ClickCountStrategy extends ClickStrategy {
    public final int maxClicks;
    public int clickCount = 0;

    public ClickCountStrategy(int maxClicks) {
        // Any limit of 1 or less is stored as 1, so 0 or -3 both become 1.
        this.maxClicks = (maxClicks <= 1) ? 1 : maxClicks;
    }

    @Override
    public final boolean handleTouch(ClickImageView view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            clickCount++;
            if (clickCount >= maxClicks) {
                return true;
            }
            return false;
        }

        if (clickCount >= maxClicks) {
            return true;
        }

        return false;
    }

    @Override
    public final void reset() {
        clickCount = 0;
    }
}
