package com.vallania.sdk.base.network.host;

import com.vallania.sdk.base.network.BidCallback;

/**
 * Result of a request to one host: the parsed value, or the error.
 */
public interface BidResultCallback extends BidCallback<Object> {
}
