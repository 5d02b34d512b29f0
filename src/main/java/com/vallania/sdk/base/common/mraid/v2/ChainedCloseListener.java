/*
 * Forwards each onClose call to a wrapped CloseListener; the constructor does not keep the host
 * argument.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class ChainedCloseListener implements CloseListener {

    public final CloseListener delegate;

    public ChainedCloseListener(MraidAdView host, CloseListener delegate) {
        this.delegate = delegate;
    }

    public final void onClose() {
        CloseListener delegate = this.delegate;
        // With a null delegate, onClose does nothing.
        if (delegate != null) {
            delegate.onClose();
        }
    }
}
