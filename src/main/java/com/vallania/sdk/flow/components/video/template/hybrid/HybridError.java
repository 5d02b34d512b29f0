package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * Why a hybrid (HTML) template gave up and fell back to the native template, with the code and
 * message reported for it.
 */
public enum HybridError {
    HTML_EMPTY(10000, "Empty hybrid_template.html"),
    LOAD_TIMEOUT(10001, "Hybrid template load timeout"),
    RENDER_ERROR(10002, "Hybrid template render error"),
    H5_ERROR(10003, "Hybrid template reported an error"),
    HEARTBEAT_LOST(10004, "Hybrid template heartbeat lost");

    public final int errorCode;
    public final String defaultMessage;

    HybridError(int errorCode, String defaultMessage) {
        this.errorCode = errorCode;
        this.defaultMessage = defaultMessage;
    }

    public String message() { return defaultMessage; }

    public int code() { return errorCode; }
}
