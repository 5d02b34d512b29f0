package com.vallania.sdk.base.common.paramter;

/** The name other callers give {@link BaseAdParameter}. */
public class RequestParams extends BaseAdParameter {

    public RequestParams(String url, int addCommonParams) {
        super(url, addCommonParams);
    }

    public RequestParams(String url) {
        super(url);
    }
}
