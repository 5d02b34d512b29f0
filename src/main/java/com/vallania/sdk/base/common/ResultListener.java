package com.vallania.sdk.base.common;

/**
 * 结果回调接口
 */
public interface ResultListener {

    /**
     * 结果回调
     *
     * @param responseString 结果字符串
     */
    void onResult(String responseString);

    /**
     * 失败回调
     */
    void onFailed();
}
