package com.vallania.sdk.base.common.mraid.v2;

public final class DelegatingListener implements CloseListener {
    public final CloseListener delegate;

    public DelegatingListener(MraidAdView olderAdapter, CloseListener callback) {
        this.delegate = callback;
    }

    /**
     * Forwards onClose to the delegate only when a delegate is set.
     */
    public final void onClose() {
        CloseListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onClose();
        }
    }
}
