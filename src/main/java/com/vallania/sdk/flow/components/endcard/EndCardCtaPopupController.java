/*
 * Shows a confirm-install popup over the end card and tracks what the user does with it. init must
 * run first: it stores the activity and context, builds the popup text from the response body, and
 * enables the feature only when the template style for the ad's orientation has an
 * "endcard_cta_pop" entry. show then opens at most one popup at a time, passing a
 * DoubleConfirmListener that reports back through trackDoubleConfirm. release closes the popup and
 * clears the references, after which tracking does nothing.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;

import com.dravivan.sdk.ad.video.VideoTextConcat;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.popup.CtaInstallPopupOverlay;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.Tracker;

import java.util.Collections;
import java.util.Map;

public final class EndCardCtaPopupController {

    public Activity activity;
    public ComponentContext context;
    public CtaInstallPopupOverlay popup;
    public FullscreenContainerInitConfig.CtaPopConfig ctaConfig;
    public long showTimeMillis;
    public boolean ctaEnabled;

    public final void init(Activity activity, ComponentContext flowContext, AdResponse response, TemplateStyle templateStyle) {
        try {
            this.activity = activity;
            this.context = flowContext;
            // The config stays null when there is no response or body, and is passed to the popup
            // as is.
            FullscreenContainerInitConfig.CtaPopConfig config = null;
            if (response != null) {
                AdJsonBody body = response.getJsonBody();
                if (body != null) {
                    config = new FullscreenContainerInitConfig.CtaPopConfig(body.getTitle(), body.getDescription(), body.getCtaText(), body.getIconUrl());
                }
            }

            this.ctaConfig = config;
            this.ctaEnabled = false;
            if (response != null && templateStyle != null) {
                // An orientation value of 2 selects the landscape styles; any other value uses
                // portrait.
                Orientation orientation = response.getOrt() == 2 ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                Map styles = (Map) templateStyle.styles.get(orientation);
                if (styles == null) {
                    styles = Collections.emptyMap();
                }

                this.ctaEnabled = styles.containsKey("endcard_cta_pop");
            }

        } catch (Exception error) {
            // Any failure during setup leaves the popup disabled, so show returns false.
            this.ctaEnabled = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoTextConcat.concat("    >> [EndCardCtaPopupController] init Failed: ", error));
        }
    }

    /**
     * Returns whether a popup is on screen afterwards: false when disabled, when the activity is
     * missing, finishing or destroyed, or when the popup fails to show; true when one is already
     * showing, without reopening it or tracking again.
     */
    public final boolean show(float x, float y, Runnable onConfirm) {
        if (!this.ctaEnabled) {
            return false;
        } else {
            try {
                if (this.activity == null) {
                    return false;
                } else if (this.activity.isFinishing()) {
                    return false;
                } else if (this.activity.isDestroyed()) {
                    return false;
                } else if (this.popup != null && this.popup.isShowing()) {
                    return true;
                } else {
                    this.popup = new CtaInstallPopupOverlay();
                    if (!this.popup.show(this.activity, this.ctaConfig, x, y, new DoubleConfirmListener(this, onConfirm))) {
                        // Clearing the failed popup keeps the isShowing check above from reusing
                        // it on the next call.
                        this.popup = null;
                        return false;
                    } else {
                        // The show time is recorded before the alert event so that event and a
                        // later dismiss duration share the same start.
                        this.showTimeMillis = System.currentTimeMillis();
                        this.trackDoubleConfirm("double_confirm_alert", false);
                        return true;
                    }
                }
            } catch (Exception error) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoTextConcat.concat("    >> [EndCardCtaPopupController] show Failed: ", error));
                return false;
            }
        }
    }

    public final void release() {
        try {
            if (this.popup != null) {
                this.popup.release();
                this.popup = null;
            }

            this.activity = null;
            this.context = null;
            this.ctaConfig = null;
        } catch (Exception error) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoTextConcat.concat("    >> [EndCardCtaPopupController] release Failed: ", error));
        }

    }

    /**
     * Only dismiss events ask for a duration, measured from the last show: shown at 10000 ms and
     * dismissed at 13500 ms gives 3500. The alert event carries the start time instead, and click
     * events carry neither. Nothing is sent once release has cleared the context.
     */
    public final void trackDoubleConfirm(String eventName, boolean withDuration) {
        try {
            ComponentContext flowContext = this.context;
            if (flowContext != null) {
                TrackEvent event = new TrackEvent(flowContext, eventName);
                if (withDuration) {
                    event.putData("duration", System.currentTimeMillis() - this.showTimeMillis);
                } else if ("double_confirm_alert".equals(eventName)) {
                    event.putData("start_time", this.showTimeMillis);
                }

                Tracker.getInstance().track(event);
            }
        } catch (Exception error) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoTextConcat.concat("    >> [EndCardCtaPopupController] trackDoubleConfirm Failed: ", error));
        }

    }
}
