/*
 * Implementers supply only the two renamed methods, and the default onSuccess and onFailed pass
 * each result on to them unchanged.
 */
package com.vallania.sdk.base.common;

/** UrlHandleCallback with the in-app browser's method names. */
public interface UrlHandlingListener extends UrlHandleCallback {
    void urlHandlingSucceeded(HandleResult successResult);

    void urlHandlingFailed(HandleResult failResult);

    /**
     * Overriding this default means urlHandlingSucceeded is no longer called.
     */
    @Override
    default void onSuccess(HandleResult successResult) {
        urlHandlingSucceeded(successResult);
    }

    @Override
    default void onFailed(HandleResult failResult) {
        urlHandlingFailed(failResult);
    }
}
