package com.vallania.sdk.base.common.model.api;

public final class TrackResult extends ApiResult {
    /**
     * 追踪地址
     */
    public final String trackUrl;
    /**
     * 追踪类型
     */
    public final int trackType;
    /**
     * 是否为缓存结果
     */
    public final boolean cached;
    /**
     * 追踪地址描述
     */
    public final String trackSource;
    /** The name other callers use for cached. */
    public final boolean fromCache;

    /**
     * The arguments are passed to the parent in the order (errorMsg, success), which differs from
     * this constructor's order.
     */
    public TrackResult(boolean success, String trackUrl, String errorMsg, boolean cached, int trackType, String trackSource) {
        super(errorMsg, success);
        this.trackUrl = trackUrl;
        this.cached = cached;
        this.trackType = trackType;
        this.trackSource = trackSource;
        this.fromCache = cached;
        this.url = trackUrl;
    }

    @Override
    public String toString() {
        // trackType is not printed.
        return "TrackResult{" +
                "trackUrl='" + trackUrl + '\'' +
                ", cached=" + cached +
                ", success=" + success +
                ", errorMsg='" + errorMsg + '\'' +
                ", trackSource='" + trackSource + '\'' +
                '}';
    }
}
