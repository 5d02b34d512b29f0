package com.vallania.sdk.flow.model;

/** ResultCallback under another version's name. */
public interface FlowComponent extends ResultCallback {}
