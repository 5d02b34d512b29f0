/*
 * Holds the host app's init settings in final fields that build copies from a Builder in one step.
 * Each setting is optional: appKey, logLevel and localExtra stay null and the booleans false
 * unless set, while muted stays null until setMuted is called. This lets readers tell an unset
 * mute from false. The log level is resolved when it is read, so a level left unset follows
 * logEnable.
 */
package com.dravivan.sdk;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

/**
 * The host app's init settings, read by DravivanAds.init: the app key, whether to log and at
 * which level, extra local values, dynamic resources, and the global video mute (null: not set).
 */
@Keep
public final class InitConfiguration {
    private final String appKey;
    private final boolean logEnable;
    private final VallaniaLog.LogLevel logLevel;
    /**
     * Stored as passed, not copied, so getLocalExtra returns the caller's own map.
     */
    private final Map<String, Object> localExtra;
    private final boolean dynamicRes;
    /**
     * Boxed so that null means setMuted was never called. Because setMuted takes a primitive, a
     * built config holds only null, true or false.
     */
    private final Boolean muted;

    private InitConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.logEnable = builder.logEnable;
        this.logLevel = builder.logLevel;
        this.localExtra = builder.localExtra;
        this.dynamicRes = builder.dynamicRes;
        this.muted = builder.muted;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /** the level set, else DEVELOP when logging is enabled and NONE when not */
    public VallaniaLog.LogLevel getLogLevel() {
        if (logLevel != null) {
            return logLevel;
        }
        // For example, logEnable true with no level gives DEVELOP. An explicit level wins even
        // when logging is off.
        return logEnable ? VallaniaLog.LogLevel.DEVELOP : VallaniaLog.LogLevel.NONE;
    }

    public Map<String, Object> getLocalExtra() {
        return localExtra;
    }

    public boolean isDynamicRes() {
        return dynamicRes;
    }

    /**
     * Callers must check for null, which means unset, before unboxing.
     */
    public Boolean isMuted() {
        return muted;
    }

    @Keep
    public static final class Builder {
        private String appKey;
        private boolean logEnable;
        private VallaniaLog.LogLevel logLevel;
        private Map<String, Object> localExtra;
        private boolean dynamicRes;
        private Boolean muted;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setLogEnable(boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public Builder setLogLevel(VallaniaLog.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLocalExtra(Map<String, Object> localExtra) {
            this.localExtra = localExtra;
            return this;
        }

        public Builder setDynamicRes(boolean dynamicRes) {
            this.dynamicRes = dynamicRes;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values. Two configs built from
         * one builder share the same localExtra map unless it was replaced in between.
         */
        public InitConfiguration build() {
            return new InitConfiguration(this);
        }
    }
}
