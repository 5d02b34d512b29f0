package com.vallania.sdk.base.common;

/** UrlHandleCallback under the name the click providers implement. */
public interface HandleResultListener extends UrlHandleCallback {
}
