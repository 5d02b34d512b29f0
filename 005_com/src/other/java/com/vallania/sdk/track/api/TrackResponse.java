/*
 * Carries the HTTP status code of a track upload; EventRequest builds it from the network response
 * and SendListener treats 200–299 as delivered.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.network.volley.NetworkResponse;

public final class TrackResponse {
    public int statusCode;

    public TrackResponse(int statusCode) { this.statusCode = statusCode; }

    public TrackResponse(NetworkResponse networkResponse) {
        this.statusCode = networkResponse.statusCode;
    }

    @Override public final String toString() {
        return "TrackResponse{statusCode=" + this.statusCode + '}';
    }
}
