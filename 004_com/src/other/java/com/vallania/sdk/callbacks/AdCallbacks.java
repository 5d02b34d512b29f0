package com.vallania.sdk.callbacks;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Callbacks for ad display events.
 */
public interface AdCallbacks extends b {

    /**
     * Callback issued when an ad is closed.
     *
     * @param ids The ids of the ad.
     */
    void onAdClose(DravivanIds ids);

    /**
     * These redeclare methods inherited from the parent interface, so implementers see them listed
     * alongside onAdClose.
     */
    @Override
    void onEndCardShow(DravivanIds ids);

    @Override
    void onAdSkip(DravivanIds ids);

    @Override
    void onShowError(DravivanIds ids, ComponentError error);

    @Override
    void onVideoComplete(DravivanIds ids);
}
