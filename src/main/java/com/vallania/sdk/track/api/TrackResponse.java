/*
 * Holds only the HTTP status code, defaulting to 0; EventResponseListener counts 200 to 299 as
 * success.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.network.volley.NetworkResponse;

public final class TrackResponse {
    public int statusCode = 0;

    public TrackResponse(NetworkResponse response) {
        statusCode = response.statusCode;
    }

    public TrackResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public final String toString() {
        return "TrackResponse{statusCode=" + statusCode + '}';
    }
}
