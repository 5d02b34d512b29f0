/*
 * Adds to AdShowErrorCallback end-card shown, skip, video completion and a show error carrying its
 * ComponentError.
 */
package com.vallania.sdk.callbacks;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

public interface VideoAdCallback extends AdShowErrorCallback {

    void onEndCardShow(DravivanIds ids);

    void onAdSkip(DravivanIds ids);

    void onShowError(DravivanIds ids, ComponentError error);

    void onVideoComplete(DravivanIds ids);
}
