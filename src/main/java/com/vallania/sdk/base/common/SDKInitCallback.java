package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * Internal init result; DravivanAds.init forwards both methods to the caller's InitCallback.
 */
public interface SDKInitCallback {
     void onSuccess();

     void onError(ComponentError error);
}
