package com.vallania.sdk.flow.model;

/** A component's click request to the flow under another version's name (see ComponentIntermediateState). */
public class ClickEvent extends ComponentIntermediateState {}
