package com.vallania.sdk.base.common.mraid.v2;

/**
 * Log levels accepted by MraidAdView.setLogLevel.
 */
public enum LogLevel {
    NONE,
    ERROR,
    DEBUG
}
