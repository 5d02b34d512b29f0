package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

/**
 * Native side of a hybrid page's bridge that is told when a click it started went through.
 */
public interface ClickSuccessNotifier {
    void notifyClickSuccess();
}
