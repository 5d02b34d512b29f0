package com.vallania.sdk.base.network;

/**
 * The kinds of request queue that {@link Networking} builds, each with the executor its requests
 * run on.
 */
public enum QueueType {
    CAMPAGIN(NetRequestType.NET_CORE_REQ),
    TRACKING(NetRequestType.NET_TRACKER_REQ),
    OTHER(NetRequestType.NET_VOLLEY);

    public final NetRequestType netRequestType;

    QueueType(NetRequestType netRequestType) {
        this.netRequestType = netRequestType;
    }
}
