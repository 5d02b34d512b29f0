package com.vallania.sdk.base.common.mraid.v2.event;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * An error raised by a component of the ad view.
 */
public final class ComponentErrorEvent extends ErrorEvent {
    public ComponentErrorEvent(ComponentError error) {
        super(error);
    }
}
