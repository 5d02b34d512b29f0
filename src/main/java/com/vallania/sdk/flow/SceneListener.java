/*
 * Receives flow-level start, completion and end, per-scene lifecycle and error notifications with
 * their ComponentContext, and named events with arbitrary data. onSceneSkipped and onFlowEnd do
 * nothing by default, so implementers may leave them out.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

public interface SceneListener {
    void onFlowStarted();

    void onSceneStarted(ComponentContext context);

    void onSceneShown(ComponentContext context);

    void onSceneCompleted(ComponentContext context);

    default void onSceneSkipped(ComponentContext context) {
    }

    void onSceneDismissed(ComponentContext context);

    void onSceneClosed(ComponentContext context);

    void onFlowCompleted();

    default void onFlowEnd() {
    }

    void onSceneEvent(String eventName, Object data);

    void onSceneError(ComponentContext context, ComponentError error);
}
