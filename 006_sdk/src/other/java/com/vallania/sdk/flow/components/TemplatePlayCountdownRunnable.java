/*
 * Ticks once a second on the component's handler, showing the remaining video seconds and
 * unlocking the close button: with countdown 5, the sixth run drops it below zero, about five
 * seconds after the first run. A paused component or videoDuration reaching 0 ends the
 * self-posting chain.
 */
package com.vallania.sdk.flow.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class TemplatePlayCountdownRunnable implements Runnable {
    public final TextView countTv;
    public final TemplatePlayComponent component;

    public TemplatePlayCountdownRunnable(TemplatePlayComponent component, TextView countTv) {
        this.component = component;
        this.countTv = countTv;
    }

    @Override
    public final void run() {
        if (component.paused) return;

        component.countdown--;
        if (component.countdown < 0) {
            component.skipEnabled = true;
            ImageView closeView = component.closeView;
            if (closeView != null) closeView.setVisibility(View.VISIBLE);
        }

        if (component.videoDuration > 0) {
            countTv.setText(component.videoDuration + "S");
            component.videoDuration--;
            component.handler.postDelayed(this, 1000);
        } else {
            countTv.setText("0S");
        }
    }
}
