/*
 * Decides whether touches on a ClickImageView count as a click. createFromSettings turns the
 * "closeBtHotspot" and "closeBtClickCount" settings into a ClickRateStrategy that holds a
 * ClickCountStrategy. handleTouch asks that strategy on down and up, performs the click on an
 * accepted up, then calls reset. Without a strategy, every down and up is accepted and every up
 * clicks.
 */
package com.vallania.sdk.base.common.view.click;

import android.view.MotionEvent;

import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.common.view.click.strategy.ClickCountStrategy;
import com.vallania.sdk.base.common.view.click.strategy.ClickRateStrategy;

import java.util.Map;

public final class ClickDelegate {
    /**
     *  关闭按钮的click策略
     */
    public ClickRateStrategy clickStrategy;

    public ClickDelegate() {
    }

    /**
     *  根据参数生成新的策略对象
     */
    public static ClickDelegate createFromSettings(Map settingParam) {
        ClickDelegate clickDelegate = new ClickDelegate();
        try {
            if (settingParam != null) {
                int closeBtHotspot =
                        Checks.toInt(settingParam.get("closeBtHotspot"), 0);
                // Clamps the hotspot to the range -99 to 100.
                if (closeBtHotspot > 100) {
                    closeBtHotspot = 100;
                }
                if (closeBtHotspot < -99) {
                    closeBtHotspot = -99;
                }
                // The rate is 0.5 + 0.005 * hotspot, kept between 0.01 and 1. For example, 40
                // gives 0.7, 100 gives 1.0, and -99 gives 0.005, which is raised to 0.01.
                float hotspotRate = Math.max(0.01f, Math.min(1.0f,
                        (0.5f + (0.005f * closeBtHotspot))));
                ClickRateStrategy clickRateStrategy = new ClickRateStrategy(hotspotRate);
                int closeBtClickCount =
                        Checks.toInt(settingParam.get("closeBtClickCount"), 1);
                // Defaults to 1, and any lower value is raised to 1.
                if (closeBtClickCount < 1) {
                    closeBtClickCount = 1;
                }
                clickRateStrategy.clickCountStrategy = new ClickCountStrategy(closeBtClickCount);
                clickDelegate.clickStrategy = clickRateStrategy;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("generateClickDelegateWithSetting, e = ", e));
        }
        return clickDelegate;
    }

    public final boolean handleTouch(ClickImageView view, MotionEvent event) {
        final int action = event.getActionMasked();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                HttpStatusMessages.concat(action,
                        "[ClickDelegate] onTouchEvent, action = "));
        // Returning false on down tells Android to stop delivering the rest of that gesture to the
        // view.
        if (action == MotionEvent.ACTION_DOWN) {
            if (clickStrategy == null) {
                // 没有配置可点击范围，允许事件处理下去
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[ClickDelegate] click_down no ClickStrategy, return true");
                return true;
            }
            boolean result = clickStrategy.handleTouch(view, event);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[ClickDelegate] click_down applyClickPolicy = " + result);
            return result;
        } else if (action == MotionEvent.ACTION_UP) {
            if (clickStrategy == null) {
                // 没有配置可点击范围，允许事件处理下去
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[ClickDelegate] click_up no ClickStrategy, performClick ,return true");
                view.performClick();
                return true;
            }
            boolean result = clickStrategy.handleTouch(view, event);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[ClickDelegate] click_up applyClickPolicy = " + result);
            // reset is called only after an accepted click.
            if (result) {
                view.performClick();
                this.clickStrategy.reset();
            }
            return result;
        } else {
            // Move, cancel and other actions are consumed without asking the strategy.
            return true;
        }
    }
}
