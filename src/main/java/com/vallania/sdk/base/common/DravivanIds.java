/*
 * Carries the identifiers of one ad: a bidding request ID, a cache flag and a unit ID. Each
 * constructor and setter turns a null request ID into "". As a result, getBiddingRequestId and the
 * deprecated getBidToken, which read the same field, never return null. The unit ID is stored as
 * given and may be null.
 */
package com.vallania.sdk.base.common;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public class DravivanIds {

    public DravivanIds() {
    }

    /**
     *
     * @param id bidding requestId
     * @param iscache whether the ad is cached
     * @param unitId ad unit id
     */
    public DravivanIds(@Nullable String id, boolean iscache, @Nullable String unitId) {
        biddingRequestId = id == null ? "" : id;
        isCache = iscache;
        this.unitId = unitId;
    }

    /**
     * Sets the same fields as the constructor above, with the request ID last; only the parameter
     * order tells the two apart.
     */
    public DravivanIds(boolean iscache, @Nullable String unitId, @Nullable String requestId) {
        isCache = iscache;
        this.unitId = unitId;
        biddingRequestId = requestId == null ? "" : requestId;
    }

    public String getBiddingRequestId() {
        return biddingRequestId;
    }

    public void setBiddingRequestId(@Nullable String biddingRequestId) {
        this.biddingRequestId = biddingRequestId == null ? "" : biddingRequestId;
    }

    /**
     * @deprecated Use {@link #getBiddingRequestId()} instead.
     */
    @Deprecated
    public String getBidToken() {
        return biddingRequestId;
    }

    /**
     * @deprecated Use {@link #setBiddingRequestId(String)} instead.
     */
    @Deprecated
    public void setBidToken(@Nullable String id) {
        setBiddingRequestId(id);
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache ;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId ;
    }

    private boolean isCache = false;

    private String biddingRequestId = "";

    private String unitId;


}
