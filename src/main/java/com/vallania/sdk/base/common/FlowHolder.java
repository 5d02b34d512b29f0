/*
 * Pairs a URL with a new SceneExecutor that is given the scene id and the full SceneConfig.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.SceneExecutor;

public final class FlowHolder {

    public final String url;
    public final SceneExecutor flowConfig;

    public FlowHolder(SceneConfig config, String url) {
        this.url = url;
        flowConfig = new SceneExecutor();
        flowConfig.sceneId = config.sceneId;
        flowConfig.config = config;
    }

}
