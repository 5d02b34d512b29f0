/*
 * Immutable set of connect, read and write timeouts, with a factory that copies all three values
 * from the Volley TimeoutConfig.
 */
package com.vallania.sdk.base.network;

/**
 * 超时配置
 */
public final class TimeoutConfig {
    public final long connectTimeout;
    public final long readTimeout;
    public final long writeTimeout;

    public TimeoutConfig(long connectTimeout, long readTimeout, long writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    /**
     * 从 Volley 超时配置转换
     */
    public static TimeoutConfig fromSettings(com.vallania.sdk.base.network.volley.TimeoutConfig timeoutSettings) {
        // A null source gives null rather than a default config.
        if (timeoutSettings == null) return null;
        return new TimeoutConfig(timeoutSettings.connectTimeout, timeoutSettings.readTimeout, timeoutSettings.writeTimeout);
    }
}
