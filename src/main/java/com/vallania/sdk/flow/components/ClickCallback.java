/*
 * Receives results for a TemplatePlayComponent. For a click result, it sends a click tracking
 * event built on the presenter's context and carrying the clicked URL.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.flow.model.ResultCallback;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

class ClickCallback implements ResultCallback {
    public final TemplatePlayComponent component;

    public ClickCallback(TemplatePlayComponent component) {
        this.component = component;
    }

    /**
     * A ClickResult produces a click event with its clickUrl. Null and any other result type are
     * ignored.
     */
    @Override
    public final void onResult(String eventType, Object result) {
        try {
            if (result != null) {
                if (result instanceof ClickResult) {
                    ClickResult clickResult = (ClickResult) result;
                    // 上报真实点击
                    TrackManager.getInstance().track(new TrackEvent(component.presenter.componentContext, "click")
                            .put("click_url", clickResult.clickUrl));
                }
            }
        }catch (Exception e){
            // Exceptions, such as one from a null presenter, are only logged, so a failed click
            // report is dropped and not retried.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TemplatePlayComponent]  trackingClickFinal Failed: " + e);
        }
    }
}
