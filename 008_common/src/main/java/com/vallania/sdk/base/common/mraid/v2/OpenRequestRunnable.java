package com.vallania.sdk.base.common.mraid.v2;

public final class OpenRequestRunnable implements Runnable {
    public final BridgeRequest request;
    public final MraidBridgeHandler manager;

    public OpenRequestRunnable(MraidBridgeHandler manager2, BridgeRequest request2) {
        this.manager = manager2;
        this.request = request2;
    }

    @Override
    public final void run() {
        // Passes the layout manager's context, the current mraidState.loaded flag and the request
        // URL to expandController.open.
        this.manager.expandController.open(this.manager.layoutManager.getContext(), this.manager.mraidState.loaded, this.request.getUrl());
    }
}
