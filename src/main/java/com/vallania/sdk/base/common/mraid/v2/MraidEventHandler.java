package com.vallania.sdk.base.common.mraid.v2;

/**
 * Links an MraidWebView to the manager that owns it (implemented by MraidManagerHandler).
 */
public interface MraidEventHandler {
}
