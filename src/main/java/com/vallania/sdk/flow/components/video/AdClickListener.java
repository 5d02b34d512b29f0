/*
 * Handles the outcome of an ad click for the video presenter, branching on the type of the
 * callback payload. An ApiResult is handed to the presenter, and a successful one for a
 * banner-video ad then raises an "onLeaveApp" event through the component extras. A successful,
 * non-ignored ApiResult2 is reported to the TrackManager singleton as a "track_click" event.
 * Exceptions are logged and never propagated to the caller.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.model.api.ApiResult2;
import com.vallania.sdk.base.common.model.api.BaseApiResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.ComponentExtras;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ClickCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class AdClickListener implements ClickCallback {

    /**
     * Its adResponse and componentContext are read when the click result arrives, so they reflect
     * the presenter's state at that moment.
     */
    public final VideoPlayPresenter presenter;


    public AdClickListener( VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClickResult(String step, Object callbackData) {
        VideoPlayPresenter presenter = this.presenter;
        if (callbackData instanceof ApiResult) {
            boolean bannerVideoAdType;
            try {
                ApiResult result = (ApiResult) callbackData;
                BaseApiResult baseResult = result;
                // This runs before the success check, so the presenter also receives failed
                // results.
                presenter.handleClickResult(result.data, result.message, result.url);
                if (!baseResult.success) {
                    return;
                }
                AdResponse adResponse = presenter.adResponse;
                if (adResponse == null) {
                    return;
                }
                // The ad type is read inside the try, so an exception here logs and returns
                // without raising the leave-app event.
                bannerVideoAdType = adResponse.isBannerVideoAdType();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [VideoPlayPresenter] trackingClickFinal Failed: ", e));
                return;
            }
            if (bannerVideoAdType) {
                try {
                    ComponentContext componentContext = presenter.componentContext;
                    if (componentContext == null) {
                        return;
                    }
                    ComponentExtras extras = componentContext.extras;
                    if (extras != null) {
                        extras.onEvent("onLeaveApp", null);
                    }
                } catch (Exception e) {
                    // If building or writing this log entry throws, the nested catch makes a
                    // second, formatted log attempt.
                    try {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [VideoPlayPresenter] Failed send ad click: " + e);
                    } catch (Exception logError) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            LogFormatter.format("    >> [VideoPlayPresenter] trackingClickFinal Failed: ", logError));
                    }
                }
            }
            return;
        }
        // Any other payload type, including null, falls through both checks and does nothing.
        try {
            if (callbackData instanceof ApiResult2) {
                ApiResult2 trackResult = (ApiResult2) callbackData;
                boolean success = trackResult.success;
                String trackUrl = trackResult.url;
                // Because success is required here, tracking_status is always true in the tracked
                // event.
                if (!trackResult.ignored && success) {
                    TrackManager.getInstance().track(new TrackEventData(presenter.componentContext, "track_click")
                        .addParam("tracking_status", Boolean.valueOf(success)).addParam("track_url", trackUrl));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                LogFormatter.format("    >> [VideoPlayPresenter] trackingClickFinal Failed: ", e));
        }
    }
}
