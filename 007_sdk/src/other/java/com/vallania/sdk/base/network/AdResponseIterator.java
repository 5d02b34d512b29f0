/*
 * Turns a server reply holding an "ad_responses" array into a list of AdResponse objects, then
 * hands them out one at a time through the Iterator interface. The constructor reads the top-level
 * "x-next-url" and "ort" values. It passes each array element, together with the ad type's format,
 * that ort value and the load session ID, to parseAdResponse, and keeps the results in array
 * order. Parsing stops at the first response whose type is "clear", which also blanks nextUrl.
 * Construction fails when nothing usable was collected, so a newly built iterator has at least one
 * element.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告响应迭代器，用于解析和遍历多个广告响应
 * 
 * 主要功能：
 * 1. 解析服务器返回的广告响应JSON数据
 * 2. 将JSON数组中的每个广告响应转换为AdResponse对象
 * 3. 提供迭代器接口，支持逐个获取广告响应
 * 4. 保存分页标记（x-next-url）
 * 5. 遇到类型为"clear"的广告响应时停止解析并清空分页标记
 */
public final class AdResponseIterator implements Iterator {
    // 分页URL，遇到"clear"响应时被置为空字符串
    public String nextUrl;
    
    // 内部使用的迭代器，遍历解析后的广告响应列表
    public final Iterator responseIterator;

    /**
     * 构造函数：从服务器响应JSON中解析广告响应列表
     * 
     * @param jsonObject 服务器返回的广告响应JSON对象
     * @param adType 广告类型（用于设置广告格式）
     * @param loadSessionId 加载会话ID，写入每个解析出的广告响应
     * 
     * JSON结构示例：
     * {
     *     "x-next-url": "https://...",  // 下一页URL（可选）
     *     "black": 0,
     *     "ort": 1,
     *     "ad_responses": [...]         // 广告响应数组
     * }
     * 
     * 解析流程：
     * 1. 从JSON中提取分页URL（x-next-url）
     * 2. 从JSON中提取ort
     * 3. 从JSON中提取广告响应数组（ad_responses）
     * 4. 遍历数组，将每个JSON对象解析为AdResponse对象
     * 5. 处理"clear"标记
     * 6. 创建迭代器供外部使用，列表为空时抛出SDKNetworkError
     */
    @SneakyThrows
    public AdResponseIterator(final JSONObject jsonObject, final AdType adType, final String loadSessionId) {
        // 提取分页URL
        nextUrl = jsonObject.optString("x-next-url");
        jsonObject.optInt("black");
        // ort is read once from the top level and copied into every element by parseAdResponse; a
        // missing key gives 0.
        final int ort = jsonObject.optInt("ort");

        // 从JSON中提取广告响应数组
        final JSONArray adResponses = jsonObject.getJSONArray("ad_responses");
        // 创建列表，用于存储解析后的广告响应对象
        final ArrayList<AdResponse> responseArrayList = new ArrayList<>();
        
        // 遍历JSON数组，将每个元素解析为AdResponse对象
        for (int i = 0; i < adResponses.length(); i++) {
            try {
                // 解析单个广告响应JSON对象
                final AdResponse adResponse = parseAdResponse(adResponses.getJSONObject(i), adType.adFormat, ort, loadSessionId);
                // A null from parseAdResponse is dropped without any log entry.
                if (adResponse != null) {
                    // "clear"：清空分页URL并停止处理后续广告
                    if ("clear".equals(adResponse.getAdType())) {
                        // Example: for elements [A, "clear", B], only A is kept and nextUrl
                        // becomes empty; B is never parsed.
                        nextUrl = "";
                        break;
                    }
                    // 将成功解析的广告添加到列表
                    responseArrayList.add(adResponse);
                }
            } catch (final JSONException ex) {
                // JSON解析异常，记录日志但不中断循环
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "JSONException ex = " + ex);
            } catch (final SDKNetworkError ex) {
                // 网络错误，记录日志；错误码为1时向上抛出
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "SDKNetworkError ex = " + ex);
                // Only error code 1 aborts the whole batch; any other code skips just this
                // element, the same as a malformed one.
                if (ex.errorCode == 1) {
                    throw ex;
                }
            } catch (final Exception e) {
                // 其他异常：跳过该条广告，不中断循环
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "Exception ex = " + e);
            }
        }

        // 获取广告响应列表的迭代器
        responseIterator = responseArrayList.iterator();
        // 如果列表为空，抛出异常
        if (!responseIterator.hasNext()) {
            // Reached when the array is empty, when every element failed or was null, or when
            // "clear" came first; callers get an error instead of an empty iterator.
            throw new SDKNetworkError();
        }
    }

    /**
     * 从JSON对象中解析单个广告响应
     * 
     * @param adObject 单个广告响应的JSON对象
     * @param adFormat 广告格式
     * @param ort ort标记
     * @param loadSessionId 加载会话ID
     * @return AdResponse对象，如果转换失败返回null
     * 
     * 解析流程：
     * 1. 提取或生成广告请求ID
     * 2. 添加元数据字段（创建时间、ort、广告格式）
     * 3. 将JSON对象转换为AdResponse对象
     * 4. 设置加载会话ID
     */
    @SneakyThrows
    public static AdResponse parseAdResponse(final JSONObject adObject, final int adFormat, final int ort,
            final String loadSessionId) {
        // 从JSON中提取广告请求ID
        String adRequestId = adObject.optString("adRequestId");
        // 如果请求ID为空，生成一个新的随机ID
        if (TextUtils.isEmpty(adRequestId)) {
            // A missing or empty adRequestId gets a fresh random UUID, so every parsed response
            // carries a non-empty "id".
            adRequestId = UUID.randomUUID().toString();
        }
        // 将请求ID写入JSON对象（使用"id"作为键）
        adObject.put("id", adRequestId);
        // 添加创建时间戳（当前时间）
        adObject.put("create_time", System.currentTimeMillis());
        // These puts change the passed JSONObject in place, so the element inside the caller's
        // array is modified as well.
        adObject.put("ort", ort);
        // 添加广告格式标记
        adObject.put("ad_format", adFormat);
        // 将JSON对象转换为AdResponse对象
        final AdResponse adResponse = AdResponse.toAdResponse(adObject.toString());
        // 如果转换成功，设置加载会话ID
        if (adResponse != null) {
            // The session ID is set on the parsed object and not written into the JSON, so it is
            // not part of the string given to toAdResponse.
            adResponse.setLoadSessionId(loadSessionId);
        }
        // May be null when toAdResponse returns null; the constructor skips such results.
        return adResponse;
    }

    /**
     * 检查是否还有下一个广告响应
     * 
     * @return 如果有下一个广告响应返回true，否则返回false；出现异常时返回false
     */
    @Override
    public final boolean hasNext() {
        try {
            // Any exception from the inner iterator is reported as "no more elements".
            return responseIterator.hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取下一个广告响应对象
     * 
     * @return 下一个AdResponse对象，如果获取失败返回null
     */
    @Override
    public final Object next() {
        try {
            // Calling this after the last element returns null instead of throwing
            // NoSuchElementException, so callers must check hasNext or test for null.
            return (AdResponse) responseIterator.next();
        } catch (Exception e) {
            return null;
        }
    }
}
