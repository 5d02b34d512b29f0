/*
 * Holds the status code of a tracking report reply, copied from the NetworkResponse in the
 * constructor and shown by toString as TrackResponse{statusCode=N}.
 */
package com.vallania.sdk.track.api;

import com.vallania.sdk.base.network.volley.NetworkResponse;

/**
 * 跟踪响应的数据
 */
public final class TrackResponse {
    public int statusCode = 0;

    /**
     * 初始化
     * @param response 跟踪请求的返回值，包含状态码
     */
    public TrackResponse(NetworkResponse response) {
        this.statusCode = response.statusCode;
    }

    @Override
    public String toString() {
        return "TrackResponse{" +
            "statusCode=" + statusCode +
            '}';
    }
}
