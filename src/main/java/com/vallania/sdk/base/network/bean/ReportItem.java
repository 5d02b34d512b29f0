/*
 * Holds one reported event as three immutable strings and turns a list of them into a JSON array
 * string for the server.
 */
package com.vallania.sdk.base.network.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上报事件 服务器端接收的数据 模型
 */
public final class ReportItem {
    /**
     * 地址
     */
    public final String url;
    /**
     * 渠道名
     */
    public final String vendor;
    /**
     * 参数
     */
    public final String params;


    public ReportItem(String url, String vendor, String params) {
        this.url = url;
        this.vendor = vendor;
        this.params = params;
    }

    /**
     * list集合转化为json字符串
     *
     * @param itemList 事件集合
     * @return json字符串, 集合为null或出错时返回空字符串
     */
    public static String toJson(List itemList) {
        // A null list yields "", while an empty list yields "[]".
        if (itemList == null) return "";
        try {
            JSONArray array = new JSONArray();
            ReportItem item;
            for (int i = 0; i < itemList.size(); i++) {
                JSONObject object = new JSONObject();
                // A null element or a non-ReportItem element throws, and the catch below turns the
                // whole result into "".
                item = (ReportItem) itemList.get(i);
                // A null field value makes org.json drop that key from the object.
                object.put("url", item.url);
                object.put("vendor", item.vendor);
                object.put("params", item.params);
                array.put(object);
            }
            // Each item becomes {"url":…,"vendor":…,"params":…}, kept in list order.
            return array.toString();
        } catch (Exception e) {
            return "";
        }
    }


}
