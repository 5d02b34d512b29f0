package com.vallania.sdk.flow.executor;

import com.vallania.sdk.flow.components.IComponent;

/** The component's wrapped callback (MainThreadCallback) under another version's name. */
public interface FlowExecutor extends IComponent.ComponentCallback {}
