package com.vallania.sdk.flow.components.video.template.hybrid;

import java.util.Map;

/** Gets the hybrid layout's viewport state (orientation, viewport, video and web view boxes). */
public interface ViewportCallback {
    void onViewportStateChanged(Map<String, String> state);
}
