package com.vallania.sdk.flow.components.video;

/**
 * Receiver of a video container's user interactions (skip, template click, companion click);
 * implemented by VideoEventHandler.
 */
public interface VideoContainerHolder {
}
