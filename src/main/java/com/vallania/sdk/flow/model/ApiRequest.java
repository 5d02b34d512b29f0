package com.vallania.sdk.flow.model;

/** A component's request to the flow under the 2.0.7 name (see ComponentIntermediateState). */
public class ApiRequest extends ComponentIntermediateState {}
