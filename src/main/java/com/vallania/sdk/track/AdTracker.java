package com.vallania.sdk.track;

import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

/** The end card's show-failure tracking of {@link TrackHelper} under the name the presenter uses. */
public final class AdTracker {
    private AdTracker() {
    }

    /** {@link TrackHelper#trackEndcardShowFailed}. */
    public static void trackError(Companion companion, ComponentError error, ComponentContext context) {
        TrackHelper.trackEndcardShowFailed(companion, error, context);
    }
}
