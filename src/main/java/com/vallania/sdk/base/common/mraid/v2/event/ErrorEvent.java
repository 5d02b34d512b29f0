package com.vallania.sdk.base.common.mraid.v2.event;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * An error to report through the state controller.
 */
public class ErrorEvent implements MraidEvent {
    public final ComponentError error;

    public ErrorEvent(ComponentError error) {
        this.error = error;
    }

    @Override
    public int type() {
        return 6;
    }
}
