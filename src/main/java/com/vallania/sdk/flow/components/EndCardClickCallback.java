/*
 * Turns an end card click result into a tracking event, tagging it with the owning component's
 * context and logging any failure instead of passing it on.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.flow.model.ComponentCallback;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/**
 * Handles the endcard_click result. Only a ClickResult produces a "click" event with its URL;
 * a null or other result is ignored.
 */
class EndCardClickCallback implements ComponentCallback {
    /**
     * Its context is read each time a result arrives, not copied at construction.
     */
    public final EndCardComponent component;

    public EndCardClickCallback(EndCardComponent endCardComponent) {
        this.component = endCardComponent;
    }

    /**
     * The str argument is ignored, so the result object alone decides whether anything is tracked.
     */
    @Override // com.vallania.sdk.flow.model.ComponentCallback
    public final void onResult(String str, Object obj) {
        try {
            if (obj != null && (obj instanceof ClickResult)) {
                TrackManager.getInstance().track(new TrackEvent("click", this.component.context).put("click_url", ((ClickResult) obj).clickUrl));
            }
        } catch (Exception e) {
            // Any failure while building or sending the event stops here and never reaches the
            // caller of onResult.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [EndCardComponent] trackingClickFinal Failed: ", e));
        }
    }
}
