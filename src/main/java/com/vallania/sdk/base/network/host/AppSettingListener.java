package com.vallania.sdk.base.network.host;

/** The caller's {@link BidResultCallback} of a request run with host failover. */
public interface AppSettingListener extends BidResultCallback {
}
