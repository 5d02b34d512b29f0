/*
 * Runnable that defers a call to the ExpandController's open, passing the host's context, the
 * handler state's transitioning value and the request's state as they are at run time.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class OpenRequestRunnable implements Runnable {
    public final MraidBridge request;
    public final MraidBridgeHandler manager;

    public OpenRequestRunnable(MraidBridgeHandler manager2, MraidBridge request2) {
        this.manager = manager2;
        this.request = request2;
    }

    @Override
    public final void run() {
        this.manager.expandController.open(this.manager.host.getContext(), this.manager.state.transitioning, this.request.getState());
    }
}
