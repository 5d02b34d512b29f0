package com.dravivan.sdk.core;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * DravivanAds.init passes each result from the underlying SDK straight to one of these methods.
 */
public interface InitCallback {
    void onSuccess();
    void onError(ComponentError error);
}
