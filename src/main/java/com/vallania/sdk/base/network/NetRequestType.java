package com.vallania.sdk.base.network;

/**
 * The executor a request queue hands its requests to: the core request pool, the tracker pool, or
 * the common pool.
 */
public enum NetRequestType {
    NET_CORE_REQ,
    NET_TRACKER_REQ,
    NET_VOLLEY
}
