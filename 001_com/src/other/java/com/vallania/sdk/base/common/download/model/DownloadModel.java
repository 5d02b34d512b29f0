/*
 * Holds the metadata of one cached download. DownloadModelJson writes it to and reads it from a
 * "-header" file beside the data, and CacheManager reads it to learn the URL of a file it evicts.
 */
package com.vallania.sdk.base.common.download.model;

public final class DownloadModel {
    public String url;
    public String eTag;
    public String md5;
    public String contentType;
    public String location;
    public long totalBytes;
    public long downloadedBytes;
    public long lastModifiedAt;
    public boolean supportResume;

    @Override
    public final String toString() {
        // The text leaves out location.
        return "DownloadModel{"
                + "url='" + url + '\''
                + ", eTag='" + eTag + '\''
                + ", md5='" + md5 + '\''
                + ", supportResume=" + supportResume
                + ", totalBytes=" + totalBytes
                + ", downloadedBytes=" + downloadedBytes
                + ", lastModifiedAt=" + lastModifiedAt
                + ", contentType='" + contentType
                + '\'' + '}';
    }
}
