package com.vallania.sdk.flow.model;

/** Answer to a component's request: the request's key and the API's result. */
public interface ResultCallback {
    void onResult(String apiKey, Object result);
}
