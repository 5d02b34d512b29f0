package com.vallania.sdk.flow.components.video.strategy;

import com.vallania.sdk.flow.components.IAdContainer;

/**
 * Sets up the views of one kind of ad container (full-screen video, banner video, native video,
 * full-screen banner); the first strategy that can handle the container is used.
 */
public interface AdContainerStrategy {

    boolean canHandle(IAdContainer container);

    void initViews(IAdContainer container);
}
