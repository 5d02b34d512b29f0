package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.MraidEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class ErrorEventRunnable implements Runnable {
    public final MraidEvent event;
    public final ActivityProvider controller;

    public ErrorEventRunnable(ActivityProvider controller, MraidEvent event) {
        this.controller = controller;
        this.event = event;
    }

    /**
     * Reports the error to the state tracker, then closes unless the ad is visible and the code is
     * 40002. Any throwable, including a failed cast of a non-error event, is swallowed.
     */
    @Override
    public final void run() {
        try {
            ErrorEvent errorEvent = (ErrorEvent) this.event;
            ComponentError error = errorEvent.error;
            controller.stateTracker.onError(error, null);
            if (controller.stateTracker.isVisible() && error.getErrorCode() == 40002) {
                return;
            }
            controller.closeOnError();
        } catch (Throwable exception) {
            // failures while reporting the error are ignored
        }
    }
}
