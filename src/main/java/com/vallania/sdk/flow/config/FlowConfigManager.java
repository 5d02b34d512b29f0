package com.vallania.sdk.flow.config;

/** The ad flow config manager (AdFlowConfigManager) under another version's name. */
public abstract class FlowConfigManager {
    public static final AdFlowConfigManager instance = AdFlowConfigManager.instance;
}
