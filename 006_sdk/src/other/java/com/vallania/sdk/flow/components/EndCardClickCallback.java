/*
 * Result callback that EndCardComponent attaches to its non-brand click events. When the tracking
 * result is an ApiClickResult, it records a "click" track event under the owner's flow context,
 * carrying the returned click URL. Null results and other types are ignored, and a failure while
 * tracking is logged, not thrown.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiClickResult;
import com.vallania.sdk.flow.model.TrackingResultCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

class EndCardClickCallback implements TrackingResultCallback {
    /**
     * flowContext is read from the owner when the result arrives, not when the callback is built.
     */
    public final EndCardComponent owner;

    public EndCardClickCallback(EndCardComponent owner) {
        this.owner = owner;
    }

    @Override
    public final void onTrackingResult(String str, Object obj) {
        if (obj != null) {
            try {
                if (obj instanceof ApiClickResult) {
                    ApiClickResult clickResult = (ApiClickResult) obj;
                    TrackManager.getInstance().track(new TrackEventData("click", owner.flowContext).putData("click_url", clickResult.clickUrl));
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [EndCardComponent] trackingClickFinal Failed: ", e));
            }
        }
    }

}
