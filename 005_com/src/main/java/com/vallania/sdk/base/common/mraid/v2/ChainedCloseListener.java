package com.vallania.sdk.base.common.mraid.v2;

public final class ChainedCloseListener implements CloseListener {

    public final CloseListener delegate;

    public ChainedCloseListener(MraidAdView host, CloseListener delegate) {
        this.delegate = delegate;
    }

    public final void onClose() {
        CloseListener delegate = this.delegate;
        // The delegate must itself be a ChainedCloseListener, or the cast throws
        // ClassCastException.
        if (delegate != null) {
            ((ChainedCloseListener) delegate).onClose();
        }
    }
}
