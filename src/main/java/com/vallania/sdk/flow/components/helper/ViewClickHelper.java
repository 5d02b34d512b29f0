/*
 * Gates ad clicks in one of two ways: bindClickListener wires a listener to a view, either as a
 * plain click listener or through a touch listener, depending on the server-provided
 * viewClickType, and blockQuickClick drops clicks that arrive too soon after the last accepted
 * one. Both methods read the shared SdkSettings click settings, so those settings must be loaded
 * before either is called.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.setting.SdkSettings;

public abstract class ViewClickHelper {

    /**
     * Time in epoch milliseconds of the last accepted click, shared by every view in the process;
     * it starts at 0, so the first click always passes.
     */
    public static long lastClickTime = 0;

    public static void bindClickListener(View view, View.OnClickListener listener) {
        // A null view or null listener leaves the view untouched and binds nothing.
        if (view == null) return;
        if (listener == null) return;

        int viewClickType = SdkSettings.ClickSettingsHolder.INSTANCE.response.viewClickType;
        VallaniaLog.log(AdLogEvent.CUSTOM," viewClickType="+viewClickType);

        if (viewClickType == 1) {
            view.setOnClickListener(new ClickForwardingListener(listener));
        } else {
            // any other type forwards the click from touch events
            boolean[] isPressedHolder = new boolean[]{false};
            ClickForwardingListenerAlt forwarding = new ClickForwardingListenerAlt(listener);
            view.setOnTouchListener(new PressTouchListener(isPressedHolder, forwarding));
        }

    }


    public static void blockQuickClick(View view, View.OnClickListener listener) {
        try{
            long currentTime = System.currentTimeMillis();
            long subTime = currentTime - lastClickTime;

            int intervalMillis = SdkSettings.ClickSettingsHolder.INSTANCE.response.effectiveClickIntervalTime;
            // For example, with an interval of 500, a last click at 1000 and the current time at
            // 1400, subTime is 400 and the click is dropped. A rejected click does not move
            // lastClickTime, so the window is always measured from the last accepted click.
            if (subTime > intervalMillis) {
                // The time is recorded even when listener is null.
                lastClickTime = currentTime;
                //valid click
                VallaniaLog.log(AdLogEvent.CUSTOM,"blockQuickClick，Valid click, callback immediately.");
                if (listener != null){
                    listener.onClick(view);
                }
            } else {
                VallaniaLog.log(AdLogEvent.CUSTOM,"blockQuickClick， "+
                        "Invalid click，click too soon after the previous click.");
            }

        } catch (Exception e) {
            // On any exception the listener is not called.
            VallaniaLog.log(AdLogEvent.CUSTOM, LogFormatter.format("    >> blockQuickClick Failed: ", e));
        }

    }


}
