/*
 * Holds the identifiers for one ad unit: the unit id, a cache flag and a bid token. The bid token
 * starts as "aa" unless a constructor or setBidToken supplies another value.
 */
package com.vallania.sdk.base.common;

public class DravivanIds {

    /**
     * Default token kept until a caller sets a real one. The constructor without a token sets the
     * same value again.
     */
    private String bidToken = "aa";
    private boolean isCache = false;
    /**
     * 广告位ID
     */
    private String unitId;

    public DravivanIds() {
    }

    public DravivanIds(boolean isCache, String unitId, String setting) {
        this.isCache = isCache;
        this.unitId = unitId;
        this.bidToken = "aa";
    }

    /**
     * This constructor stores the given bidToken as-is, so null or empty values are kept.
     */
    public DravivanIds(String bidToken, boolean isCache, String unitId, String setting) {
        this.bidToken = bidToken;
        this.isCache = isCache;
        this.unitId = unitId;
    }

    public String getBidToken() {
        return bidToken;
    }

    /**
     * DravivanBannerAd.loadByBid overwrites this with the caller's token before loading.
     */
    public void setBidToken(String bidToken) {
        this.bidToken = bidToken;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
