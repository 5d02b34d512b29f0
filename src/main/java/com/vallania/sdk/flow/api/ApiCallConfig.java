package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.HashMap;

public class ApiCallConfig {
    public final String expression;

    public final boolean async;

    /**
     * Mutable. ApiRegistry passes it to the provider when the context has no value under the
     * call's argument name.
     */
    public HashMap extras;

    // The value handed to the provider when the context holds no parameter of the call's name;
    // the versions name it defaultValue, params, parameters or extras.
    public Object defaultValue;
    public Object params;
    public Object parameters;

    public final ComponentIntermediateState request;

    public ApiCallConfig(String apiCall, boolean silent) {
        this.expression = apiCall;
        this.async = silent;
        request = null;
    }

    public ApiCallConfig(String apiCall, boolean silent, ComponentIntermediateState payload) {
        this.expression = apiCall;
        this.async = silent;
        this.request = payload;
    }

    public final Object getDefaultValue() {
        return defaultValue != null ? defaultValue : params != null ? params : parameters != null ? parameters : extras;
    }
}
