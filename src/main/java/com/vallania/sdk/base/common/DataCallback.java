/*
 * Reports success or failure for a data key together with its UrlAction.
 */
package com.vallania.sdk.base.common;

public interface DataCallback {
    void notifySuccess(String dataKey, UrlAction urlAction);
    void notifyFailure(String dataKey, UrlAction urlAction);
}
