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
    /** The names other callers use for success and errorMsg; a cached result is not reported again. */
    public final boolean trackingStatus, skipReport;
    public final String error;
    /** Set by a caller tracking the end of a video. */
    public boolean isVideoEnd;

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
        this.trackingStatus = success;
        this.skipReport = cached;
        this.error = errorMsg;
        this.url = trackUrl;
    }

    /** A failed report (004's form); never cached. */
    public TrackResult(String trackUrl, String errorMsg) {
        this(false, trackUrl, errorMsg, false, 0, "");
    }

    /** A successful report (004's form); cached echoes saveInDb. */
    public TrackResult(String trackUrl, boolean saveInDb) {
        this(true, trackUrl, "", saveInDb, 0, "");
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
