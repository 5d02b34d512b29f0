package com.vallania.sdk.flow.model;

/**
 * Answer to a click request under the name the video click listener implements: onClickResult is
 * the ResultCallback's onResult (the request's key and the API's result).
 */
public interface ClickCallback extends ResultCallback {
    void onClickResult(String step, Object callbackData);

    @Override
    default void onResult(String apiKey, Object result) {
        onClickResult(apiKey, result);
    }
}
