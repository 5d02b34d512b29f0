package com.vallania.sdk.base.network;

/**
 * The "bid_result" of a bidding answer: the request id the load then names, the price and the win
 * notice URL.
 */
public class DravivanBidResponse {
    private String requestId;
    private float ecpm;
    private String nurl;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setEcpm(float ecpm) {
        this.ecpm = ecpm;
    }

    public void setNurl(String nurl) {
        this.nurl = nurl;
    }
}
