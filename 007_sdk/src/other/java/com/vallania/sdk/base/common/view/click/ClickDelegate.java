/*
 * Turns a settings map into a click strategy and routes a ClickImageView's touch events through
 * it. fromSettings maps the hotspot setting to a ratio and the click count to a minimum of one,
 * and keeps the strategy only if both steps succeed. handleTouch asks the policy on down and on
 * up; an approved up performs the click and then tells the strategy. Without a strategy, down is
 * consumed and up clicks directly.
 */
package com.vallania.sdk.base.common.view.click;

import android.view.MotionEvent;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.IntParser;
import com.vallania.sdk.base.common.view.click.strategy.ClickCountStrategy;
import com.vallania.sdk.base.common.view.click.strategy.ClickPolicy;
import com.vallania.sdk.base.common.view.click.strategy.ClickStrategy;

import java.util.HashMap;

public final class ClickDelegate {
    /**
     * Null when the map was null or building threw before assignment, in which case handleTouch
     * falls back to plain clicks.
     */
    public ClickStrategy strategy;

    public static ClickDelegate fromSettings(HashMap setting) {
        final ClickDelegate delegate = new ClickDelegate();
        if (setting != null) {
            try {

                int hotspot = IntParser.toInt(setting.get("closeBtHotspot"), 0);

                // Hotspot setting is clamped to [-99, 100] and mapped to a ratio in [0.01, 1].
                int clampedHotspot;
                float ratio;
                if (hotspot <= 100) {
                    clampedHotspot = hotspot >= -99 ? hotspot : -99;
                } else {
                    clampedHotspot = 100;
                }

                // Maps the clamped value linearly around 0.5: 0 gives 0.5, 100 gives 1.0, -50
                // gives 0.25, and -99 gives 0.005, which the lower clamp raises to 0.01.
                ratio = 0.5F + (float) clampedHotspot * 0.005F;
                float clampedRatio;
                if (ratio <= 1.0F) {
                    clampedRatio = ratio >= 0.01F ? ratio : 0.01F;
                } else {
                    clampedRatio = 1.0F;
                }

                ClickStrategy clickStrategy = new ClickStrategy(clampedRatio);

                int clickCount = IntParser.toInt(setting.get("closeBtClickCount"), 1);

                int requiredClicks;
                // Zero or negative counts become 1.
                if (clickCount < 1) {
                    requiredClicks = 1;
                } else {
                    requiredClicks = clickCount;
                }

                clickStrategy.clickCountStrategy = new ClickCountStrategy(requiredClicks);
                // Assigned only after both parts are built, so a throw above leaves the strategy
                // null.
                delegate.strategy = clickStrategy;
            } catch (Throwable e) {
                // Any Throwable is logged and a delegate is still returned.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("generateClickDelegateWithSetting, e = ", e));
            }
        }

        return delegate;
    }




    public final boolean handleTouch(ClickImageView view, MotionEvent e) {
        int action = e.getActionMasked();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[ClickDelegate] onTouchEvent, action = " + action);
        boolean applied;
        if (action == MotionEvent.ACTION_DOWN) {
            ClickPolicy policy = this.strategy;
            if (policy == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[ClickDelegate] click_down no ClickStrategy, return true"});
                return true;
            }

            // Returning false from a down event means, per Android touch dispatch, the rest of
            // that gesture is not delivered to the view.
            applied = policy.applyClickPolicy(view, e);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[ClickDelegate] click_down applyClickPolicy = " + applied);
        } else {
            // Moves, cancels and other actions are consumed so the gesture keeps arriving.
            if (action != MotionEvent.ACTION_UP) {
                return true;
            }
            ClickPolicy policy = this.strategy;
            if (policy == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[ClickDelegate] click_up no ClickStrategy, performClick ,return true"});
                view.performClick();
                return true;
            }

            applied = policy.applyClickPolicy(view, e);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[ClickDelegate] click_up applyClickPolicy = " + applied);
            if (applied) {
                view.performClick();
                // The strategy is told only after the click has been performed.
                this.strategy.onClickPerformed();
            }
        }

        return applied;
    }
}
