package com.vallania.sdk.base.common.download.model;

/**
 * What the header file beside a cached file says about it: its url, the bytes written out of the
 * total, its MIME type and the url it was redirected to.
 */
public class CacheHeaderModel {
    public String url;
    public long currentSize;
    public long totalSize;
    public String mimeType;
    public String redirectUrl;

    @Override
    public String toString() {
        return "CacheHeaderModel{url='" + url + "', currentSize=" + currentSize + ", totalSize=" + totalSize
                + ", mimeType='" + mimeType + "', redirectUrl='" + redirectUrl + "'}";
    }
}
