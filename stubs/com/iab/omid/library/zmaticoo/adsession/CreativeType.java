/*
 * Stand-in for the IAB Open Measurement SDK (OMSDK, com.iab.omid.library.*), which is not served
 * on Maven Central. Only the classes and members the SDK calls are here. Sessions accept the calls
 * and record them (AdSession#events) instead of measuring.
 */
package com.iab.omid.library.zmaticoo.adsession;

public enum CreativeType {
    DEFINED_BY_JAVASCRIPT, HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO
}
