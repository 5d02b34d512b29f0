package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.api.ApiResultCallback;

/**
 * One caller's wait on a tracking URL: TrackHandler answers it directly (delegate) or, when the URL
 * is already in flight, queues it and answers it with that request's TrackResult.
 */
public final class TrackCallback implements ApiResultCallback {
    public final ApiResultCallback delegate;

    public TrackCallback(ApiResultCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onResult(Object result) {
        if (delegate != null) {
            delegate.onResult(result);
        }
    }
}
