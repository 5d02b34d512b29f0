/*
 * Holds the immutable result of an asset download as a code plus message, config JSON and extra
 * text, with null text normalized to empty strings.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.config.AssetType;

import org.json.JSONObject;

/**
 * 资源下载结果
 */
final class AssetDownloadResult {
    public final int code;
    public final String message;
    public final String json;
    public final String extra;

    public AssetDownloadResult(int code, String message, String json, String extra) {
        this.code = code;
        // Callers can concatenate or compare these fields without null checks.
        this.message = message != null ? message : "";
        this.json = json != null ? json : "";
        this.extra = extra != null ? extra : "";
    }

    public static AssetDownloadResult fromConfig(int code, String message, AssetType cfg, String extra) {
        String json = "";
        try {
            JSONObject c = cfg.config;
            // A null config gives the text "null"; an exception such as a null cfg leaves json as
            // an empty string.
            json = (c instanceof JSONObject) ? c.toString() : String.valueOf(c);
        } catch (Throwable ignore) {}
        return new AssetDownloadResult(code, message, json, extra);
    }
}
