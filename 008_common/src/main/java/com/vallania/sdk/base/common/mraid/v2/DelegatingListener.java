package com.vallania.sdk.base.common.mraid.v2;

public final class DelegatingListener implements CloseListener {
    public final CloseListener delegate;

    public DelegatingListener(MraidAdView olderAdapter, CloseListener callback) {
        this.delegate = callback;
    }

    /**
     * Forwards onClose only when a delegate is set; the delegate is cast to DelegatingListener.
     */
    public final void onClose() {
        CloseListener delegate = this.delegate;
        if (delegate != null) {
            ((DelegatingListener) delegate).onClose();
        }
    }
}
