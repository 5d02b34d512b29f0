package com.vallania.sdk.base.common;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

@Keep
public class SdkInitConfiguration$Builder {
    private boolean dynamicRes;
    Boolean isMuted; 
    String appKey;
    VallaniaLog.LogLevel logLevel;
    private Map<String, Object> localExtra;

    public InitConfig build() {
        return new InitConfig(this);
    }

    public SdkInitConfiguration$Builder appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public SdkInitConfiguration$Builder dynamicRes(boolean dynamicRes) {
        this.dynamicRes = dynamicRes;
        return this;
    }

    public SdkInitConfiguration$Builder logLevel(VallaniaLog.LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * true overwrites any earlier logLevel with DEVELOP. false leaves it unchanged. A later
     * logLevel call replaces it again.
     */
    public SdkInitConfiguration$Builder logEnable(boolean logEnable) {
        if (logEnable) {
            this.logLevel = VallaniaLog.LogLevel.DEVELOP;
        }
        return this;
    }

    public SdkInitConfiguration$Builder localExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
        return this;
    }

    /**
     * Takes a boxed Boolean, so null is stored as is rather than as false.
     */
    public SdkInitConfiguration$Builder setMuted(Boolean muted) {
        this.isMuted = muted;
        return this;
    }
}
