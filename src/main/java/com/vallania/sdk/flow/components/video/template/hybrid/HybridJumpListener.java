package com.vallania.sdk.flow.components.video.template.hybrid;

/** Told when the hybrid page navigates to an outside URL (a click-through). */
public interface HybridJumpListener {
    void onJumpUrl(String url);
}
