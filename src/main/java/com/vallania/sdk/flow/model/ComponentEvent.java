package com.vallania.sdk.flow.model;

/** A component's request to the flow under another version's name (see ComponentIntermediateState). */
public class ComponentEvent extends ComponentIntermediateState {}
