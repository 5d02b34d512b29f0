package com.vallania.sdk.flow.model;

/** Answer to a component's request under the 2.0.4 name (ComponentIntermediateState.progress). */
public interface AdEventListener {
    void handleResult(String type, Object result);
}
