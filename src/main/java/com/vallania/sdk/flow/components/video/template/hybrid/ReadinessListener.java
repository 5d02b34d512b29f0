package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * Told when a hybrid page gives up (load timeout, render or page error, lost heartbeat), so the
 * native template can take over.
 */
public interface ReadinessListener {
    void fallback(HybridError reason, String detail);
}
