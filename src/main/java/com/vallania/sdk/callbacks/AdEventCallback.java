/*
 * Receives ad lifecycle notifications for errors, clicks, shows, completion and close, each
 * carrying a DravivanIds value.
 */
package com.vallania.sdk.callbacks;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

public interface AdEventCallback {

    void onAdError(DravivanIds dravivanIds, ComponentError error);

    void onAdClick(DravivanIds dravivanIds);

    void onAdShow(DravivanIds ids);

    void onAdComplete(DravivanIds ids);

    void onAdClose(DravivanIds ids);
}
