/*
 * Fluent builder for SDK start-up settings: each setter stores one value and returns the same
 * builder for chaining, and build hands the whole builder to the SdkInitConfiguration constructor.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

public class SdkInitConfiguration$Builder {
        private Map<String, Object> localExtra;
        private boolean dynamicRes;
        String appKey;

        VallaniaLog.LogLevel logLevel;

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
         * Only true has an effect, setting DEVELOP. False leaves any level set earlier by logLevel
         * unchanged, and a later logLevel call overrides this one.
         */
        public SdkInitConfiguration$Builder logEnable(boolean enable) {
            if(enable) {
                this.logLevel = VallaniaLog.LogLevel.DEVELOP;
            }

            return this;
        }

        public SdkInitConfiguration$Builder localExtra(Map<String, Object> localExtra) {
            this.localExtra = localExtra;
            return this;
        }

        public SdkInitConfiguration build() {
            return new SdkInitConfiguration(this);
        }
    }
