/*
 * Describes the result of reporting a tracking URL. A failure keeps the URL and an error message
 * with cached forced to false, while a success records whether the URL was saved, as the caller
 * reports.
 */
package com.vallania.sdk.base.common.model.api;

/**
 * 上报数据的结果描述。
 */
public final class TrackResult extends ApiResult {

    /**
     * 上报的统计链接。
     */
    public final String trackUrl;

    /**
     * 是否将链接缓存起来过。
     */
    public final boolean cached;

    /**
     * 构造器。
     *
     * @param trackUrl 上报的统计链接。
     */
    public TrackResult(String trackUrl, String errorMsg) {
        super(errorMsg, false);
        this.trackUrl = trackUrl;
        // A failed report is never marked as cached, whatever happened to the URL.
        this.cached = false;
    }

    /**
     * 构造器。
     *
     * @param trackUrl 上报的统计链接。
     * @param saveInDb 是否缓存过。
     */
    public TrackResult(String trackUrl, boolean saveInDb) {
        super("", true);
        this.trackUrl = trackUrl;
        // cached simply mirrors the saveInDb flag passed in by the caller.
        this.cached = saveInDb;
    }

    /**
     * 打印数据。
     *
     * @return 会打印所有的字段。
     */
    @Override
    public final String toString() {
        return "TrackResult{" +
                "trackUrl='" + this.trackUrl + '\'' +
                ", cached=" + this.cached +
                ", success=" + this.success +
                ", errorMsg='" + this.errorMsg + '\'' +
                '}';
    }
}
