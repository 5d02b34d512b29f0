package com.vallania.sdk.flow.config;

/** The ad flow config manager (AdFlowConfigManager) under the name the app settings use. */
public abstract class FlowConfig {
    public static final AdFlowConfigManager INSTANCE = AdFlowConfigManager.instance;
}
