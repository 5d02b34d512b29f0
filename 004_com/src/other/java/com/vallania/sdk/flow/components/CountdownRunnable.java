/*
 * Drives a once-per-second countdown for the shared play component. Each run decrements the
 * component's close-button counter and reveals the close button once that counter drops below
 * zero. It also shows the remaining video seconds as text and reschedules itself on the
 * component's main handler until those seconds run out. While the component is paused it returns
 * without rescheduling.
 */
package com.vallania.sdk.flow.components;

import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

class CountdownRunnable implements Runnable {
    public final TemplatePlayComponent component;
    public final TextView countdownText;
    /**
     * Makes sure the close_button_show event is tracked only once per instance, even though the
     * button's visibility is set again on every later tick.
     */
    public boolean countdownStarted = false;

    public CountdownRunnable(TemplatePlayComponent component, TextView countdownText) {
        this.component = component;
        this.countdownText = countdownText;
    }

    @Override
    public final void run() {
        if (component.paused) return;

        component.countdownSeconds--;
        if (component.countdownSeconds < 0) {
            component.closeButtonVisible = true;
            if (component.closeButton != null) {
                // 显示关闭按钮
                component.closeButton.setVisibility(View.VISIBLE);
                if (!countdownStarted){
                    countdownStarted = true;
                    TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "close_button_show")
                            .putExtra("watch_duration",component.watchDuration));
                }
            }
        }

        // 更新倒计时文本
        if (component.videoDurationSeconds > 0) {
            // With videoDurationSeconds at 3, successive ticks show 3S, 2S and 1S, then 0S, after
            // which rescheduling stops.
            countdownText.setText(component.videoDurationSeconds + "S");
            component.videoDurationSeconds--;
            component.mainHandler.postDelayed(this, 1000);
        } else {
            countdownText.setText("0S");
        }
    }
}
