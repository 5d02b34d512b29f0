package com.vallania.sdk.base.network;

import java.io.IOException;

/**
 * 同步解析策略：将 HTTP 响应转换为具体类型。
 */
public interface ResponseParser {
    /**
     * 解析 HTTP 响应为结果对象。
     *
     * @return 解析结果
     * @throws AdLoadError 解析失败时抛出业务异常
     */
    Object parse(okhttp3.Response httpResponse) throws AdLoadError, IOException;
}
