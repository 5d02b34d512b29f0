package com.vallania.sdk.base.common.download.model;

/**
 * Cached-file metadata saved by DownloadModelJson in a "-header" file next to each cached file.
 * Numbers start at 0 and strings at null until set.
 */
public final class DownloadModel {

    /**
     * Stored cached file ETag
     **/
    public String eTag;
    /**
     * Stored cached file MD5
     **/
    public String md5;
    /**
     * Value of the Location header
     **/
    public String location;
    /**
     * This is the url used for downloading.
     **/
    public String url;
    /**
     * True if the download supports resuming.
     */
    public boolean supportResume;
    /**
     * The total bytes of the download.
     */
    public long totalBytes;
    /**
     * the downloaded bytes during the download
     **/
    public long downloadedBytes;
    /**
     * The contentType of the downloaded file.
     */
    public String contentType;
    /**
     * The max-age of the cached file.
     */
    public long maxAge;
    /**
     * The time the file was downloaded.
     */
    public long downloadTime;
    /**
     * The Last-Modified of http request
     */
    public long lastModifiedAt;

    public final void setSupportResume(boolean supportResume) {
        this.supportResume = supportResume;
    }

    @Override
    public final String toString() {
        // location is not included in this text.
        return "DownloadModel{" +
                "url='" + url + '\'' +
                ", eTag='" + eTag + '\'' +
                ", md5='" + md5 + '\'' +
                ", supportResume=" + supportResume +
                ", totalBytes=" + totalBytes +
                ", downloadedBytes=" + downloadedBytes +
                ", lastModifiedAt=" + lastModifiedAt +
                ", maxAge=" + maxAge +
                ", downloadTime=" + downloadTime +
                ", contentType='" + contentType + '\'' +
                '}';
    }
}
