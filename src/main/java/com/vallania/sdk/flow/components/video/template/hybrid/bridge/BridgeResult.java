package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

/**
 * Outcome of a bridge call that the page awaits (e.g. reward): success, or an error code and
 * message sent back to the page.
 */
public final class BridgeResult {
    public final String errorMessage;
    public final int errorCode;
    public final boolean success;

    public BridgeResult(String errorMessage, int errorCode, boolean success) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.success = success;
    }
}
