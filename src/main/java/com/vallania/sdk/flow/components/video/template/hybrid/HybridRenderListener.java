package com.vallania.sdk.flow.components.video.template.hybrid;

/** Told when the hybrid page's renderer process died. */
public interface HybridRenderListener {
    void onRenderGone();
}
