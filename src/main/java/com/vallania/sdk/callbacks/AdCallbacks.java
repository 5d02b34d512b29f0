package com.vallania.sdk.callbacks;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Receives ad lifecycle events; each event carries the DravivanIds of the ad it concerns.
 */
public interface AdCallbacks {
    void onAdStart(DravivanIds ids);
    void onAdComplete(DravivanIds ids);
    void onAdError(DravivanIds ids, ComponentError e);
    void onAdSkip(DravivanIds ids);
    void onAdClick(DravivanIds ids);
    void onAdShow(DravivanIds ids);
    void onEndCardShow( DravivanIds ids);
    void onAdClose(DravivanIds ids);
    void onShowError(DravivanIds ids, ComponentError componentError);
}
