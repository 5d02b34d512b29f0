/*
 * Attaches throttled click handling to views and enforces one minimum gap between accepted clicks
 * across all of them, using the static lastClickTime.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;

public abstract class QuickClickHelper {
    /**
     * Shared by every view bound here, so a click on one view can block a click on another view
     * within the interval.
     */
    public static long lastClickTime = 0;

    public static void bindClickListener(View v, View.OnClickListener l) {
        if (v == null) return;
        int viewClickType = AppSettingHolder.DeviceFilter.settings.viewClickType;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " viewClickType=" + viewClickType);
        // Setting 1 uses a plain click listener. Any other value installs the touch-based
        // listener, which replaces the view's touch listener, not its click listener.
        if (viewClickType == 1) {
            QuickClickListener clickListener = new QuickClickListener(l);
            v.setOnClickListener(clickListener);
        } else {
            QuickClickDelegate clickDelegate = new QuickClickDelegate(l);
            boolean[] pressedState = new boolean[]{false};
            ClickTouchListener touchListener = new ClickTouchListener(pressedState, clickDelegate);
            v.setOnTouchListener(touchListener);
        }

    }

    public static void blockQuickClick(View view, View.OnClickListener listener) {
        try {
            long currentTime = System.currentTimeMillis();
            int delay = AppSettingHolder.DeviceFilter.settings.effectiveClickIntervalTime;
            // Clicks within the configured delay after the previous accepted click are ignored
            if (currentTime - lastClickTime > delay) {
                // lastClickTime advances before the callback runs, so a listener that throws still
                // starts a new interval.
                lastClickTime = currentTime;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "blockQuickClick，Valid click, callback immediately.");
                listener.onClick(view);
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "blockQuickClick， Invalid click，click too soon after the previous click.");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> blockQuickClick Failed: ", e));
        }
    }
}
