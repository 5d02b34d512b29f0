package com.vallania.sdk.base.common;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

/**
 * The SDK's own init settings, built from the public InitConfiguration by DravivanAds.init and read
 * by VallaNiaAds.initializeSdk and SdkInitTask. InitConfig is the same class under another name.
 */
@Keep
public class SdkInitConfiguration {
    public final String appKey;
    public final VallaniaLog.LogLevel logLevel;
    /** null when the host did not say; only a set value changes the global mute */
    public final Boolean isMuted;
    public final boolean dynamicRes;
    public final Map<String, Object> localExtra;

    SdkInitConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.logLevel = builder.logLevel;
        this.isMuted = builder.isMuted;
        this.dynamicRes = builder.dynamicRes;
        this.localExtra = builder.localExtra;
    }

@Keep
public static class Builder {
    private boolean dynamicRes;
    Boolean isMuted; 
    String appKey;
    VallaniaLog.LogLevel logLevel;
    private Map<String, Object> localExtra;

    public InitConfig build() {
        return new InitConfig(this);
    }

    public Builder appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public Builder dynamicRes(boolean dynamicRes) {
        this.dynamicRes = dynamicRes;
        return this;
    }

    public Builder logLevel(VallaniaLog.LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * true overwrites any earlier logLevel with DEVELOP. false leaves it unchanged. A later
     * logLevel call replaces it again.
     */
    public Builder logEnable(boolean logEnable) {
        if (logEnable) {
            this.logLevel = VallaniaLog.LogLevel.DEVELOP;
        }
        return this;
    }

    public Builder localExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
        return this;
    }

    /**
     * Takes a boxed Boolean, so null is stored as is rather than as false.
     */
    public Builder setMuted(Boolean muted) {
        this.isMuted = muted;
        return this;
    }
}
}
