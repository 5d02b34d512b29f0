package com.vallania.sdk.callbacks;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/** Adds the show error to the base ad events. */
public interface AdErrorCallback extends AdCallback {

    void onShowError(DravivanIds ids, ComponentError error);
}
