package com.vallania.sdk.flow;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * The flow's callback dispatcher as another version's components see it: the context's component
 * holder (AdFlowManager), which forwards onEvent to dispatchCallback.
 */
public interface ComponentExtras {
    void onEvent(String name, ComponentError error);
}
