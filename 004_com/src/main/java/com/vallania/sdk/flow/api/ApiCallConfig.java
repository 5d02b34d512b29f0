package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.HashMap;

public class ApiCallConfig {
    public final String apiCall;

    public final boolean silent;

    /**
     * Mutable. ApiRegistry passes it to the provider when the context has no value under the
     * call's argument name.
     */
    public HashMap extras;

    public final ComponentIntermediateState payload;

    public ApiCallConfig(String apiCall, boolean silent) {
        this.apiCall = apiCall;
        this.silent = silent;
        payload = null;
    }

    public ApiCallConfig(String apiCall, boolean silent, ComponentIntermediateState payload) {
        this.apiCall = apiCall;
        this.silent = silent;
        this.payload = payload;
    }
}
