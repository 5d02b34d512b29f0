/*
 * Receives the engine's result for a click event sent from TemplatePlayComponent.trackClick, and
 * turns a resolved click into a "click" tracking event tied to that component's flow context.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiClickResult;
import com.vallania.sdk.flow.model.ComponentCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Result callback for engine click events. It tracks the resolved click URL and ignores null
 * values and any result that is not an ApiClickResult.
 */
class TemplatePlayClickCallback implements ComponentCallback {
    public final TemplatePlayComponent component;

    public TemplatePlayClickCallback(TemplatePlayComponent component) {
        this.component = component;
    }

    @Override
    public final void onResult(String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            if (value instanceof ApiClickResult) {
                ApiClickResult model = (ApiClickResult) value;
                // component.context is read when the result arrives, so the event uses the context
                // set by the component's latest play.
                TrackManager.getInstance().track(new TrackEventData("click", component.context)
                        .putData("click_url", model.clickUrl)
                );
            }
        } catch (Exception e) {
            // Any exception from building or sending the event is only logged and does not reach
            // the caller.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  trackingClickFinal Failed: ", e));
        }
    }
}
