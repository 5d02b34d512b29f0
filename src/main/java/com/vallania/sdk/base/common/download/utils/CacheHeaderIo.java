/*
 * Stores and restores a cache entry's metadata as a JSON file that sits beside the cached data,
 * named with a "-header" suffix. loadHeader locates that file for a URL, and readHeader parses it
 * through fromJson. toJson writes the same keys, so a CacheHeaderInfo survives a round trip. Every
 * read path returns null instead of throwing.
 */
package com.vallania.sdk.base.common.download.utils;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeaderInfo;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * CacheHeaderIo
 *
 * 缓存头信息 ({@link CacheHeaderInfo}) 与 JSON 之间的读写：
 *  - 资源标识，一般都是 url
 *  - 校验和、有效期、类型和大小
 *  - 重定向后的地址（Location）
 */
public abstract class CacheHeaderIo {


    /**
     * Returns null when FileUtils.isValid rejects the header file.
     */
    public static CacheHeaderInfo loadHeader(String url) {
        File headerFile = FileCache.getCacheFileWithSuffix(url, "-header");
        if (!FileUtils.isValid(headerFile)) {
            return null;
        }
        return readHeader(headerFile);
    }

    /**
     * A null, missing or empty file yields null, as does any read or JSON error. CacheManager
     * checks for that null before using the stored URL.
     */
    public static CacheHeaderInfo readHeader(File headerFile) {
        FileInputStream in = null;
        try {
            in = headerFile != null && headerFile.exists()
                    ? new FileInputStream(headerFile)
                    : null;
            if (in == null) {
                return null;
            }
            String content = StreamUtils.readString(in);
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return fromJson(new JSONObject(content));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Missing keys don't cause a failure, because the opt methods fall back to an empty string or
     * 0. An absent Content-Length, for example, reads as 0.
     */
    public static CacheHeaderInfo fromJson(JSONObject json) {
        try {
            CacheHeaderInfo info = new CacheHeaderInfo();
            info.fileUrl = json.optString("file_url");
            info.eTag = json.optString("ETag");
            info.contentMd5 = json.optString("Content-MD5");
            info.contentLength = json.optLong("Content-Length");
            info.downloadedLength = json.optLong("downloaded_length");
            info.maxAge = json.optLong("max-age");
            info.downloadTime = json.optLong("download_time");
            info.contentType = json.optString("Content-Type");
            info.lastModified = json.optLong("Last-Modified");
            info.location = json.optString("Location");
            return info;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null info gives an empty object. Otherwise errors from put are ignored and whatever keys
     * were added so far are returned.
     */
    public static JSONObject toJson(CacheHeaderInfo info) {

        JSONObject json = new JSONObject();
        if (info == null) {
            return json;
        }
        try {
            json.put("file_url", info.fileUrl);
            json.put("ETag", info.eTag);
            json.put("Content-MD5", info.contentMd5);
            json.put("Content-Length", info.contentLength);
            json.put("downloaded_length", info.downloadedLength);
            json.put("max-age", info.maxAge);
            json.put("download_time", info.downloadTime);
            json.put("Content-Type", info.contentType);
            json.put("Last-Modified", info.lastModified);
            json.put("Location", info.location);
        } catch (Exception ignored) {
        }
        return json;
    }
}
