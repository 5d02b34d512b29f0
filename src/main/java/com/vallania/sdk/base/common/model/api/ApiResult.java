package com.vallania.sdk.base.common.model.api;

/**
 * Outcome of an API call (a click or a tracking request): whether it succeeded, and the error
 * message when it did not.
 */
public class ApiResult {
    public final String errorMsg;
    public final boolean success;
    /** The names other callers use for errorMsg. */
    public final String errorMessage;
    public final String message;
    /** The URL the call was about: the tracked or the clicked URL. */
    public String url;
    /** For a tracking request: answered from the cache, network attempts made, and error code. */
    public boolean fromCache;
    public int retryCount;
    public int errorCode;

    public ApiResult(String errorMsg, boolean success) {
        this.errorMsg = errorMsg;
        this.success = success;
        this.errorMessage = errorMsg;
        this.message = errorMsg;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorMsg='" + errorMsg + "'}";
    }
}
