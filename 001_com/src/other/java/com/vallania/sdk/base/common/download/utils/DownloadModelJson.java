/*
 * Converts DownloadModel to and from the JSON kept in a cache header file. readModel opens and
 * reads the file and hands the parsed object to parseModel, and toJson writes the same keys in
 * reverse.
 */
package com.vallania.sdk.base.common.download.utils;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public abstract class DownloadModelJson {
    /**
     * Returns null when the file is null, missing, can't be opened, is empty or holds invalid
     * JSON, so callers such as CacheManager need only a null check.
     */
    public static DownloadModel readModel(File cacheFile) {
        FileInputStream fileInputStream;
        try {
            fileInputStream = (cacheFile == null || !cacheFile.exists()) ? null : new FileInputStream(cacheFile);
        } catch (Exception e) {
            fileInputStream = null;
        }
        if (fileInputStream == null) {
            return null;
        }
        try {
            String downloadJson = StreamUtils.readStreamToString(fileInputStream);
            if (TextUtils.isEmpty(downloadJson)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(downloadJson);
            return parseModel(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing keys come back as defaults, not errors: optString gives "", optLong gives 0 and
     * support_resume gives false.
     */
    public static DownloadModel parseModel(JSONObject jsonObject) {
        try {
            DownloadModel downloadModel = new DownloadModel();
            // These key names must match those in toJson; changing one side alone breaks reading
            // of existing header files.
            downloadModel.url = jsonObject.optString("file_url");
            downloadModel.eTag = jsonObject.optString("ETag");
            downloadModel.md5 = jsonObject.optString("Content-MD5");
            downloadModel.totalBytes = jsonObject.optLong("Content-Length");
            downloadModel.downloadedBytes = jsonObject.optLong("downloaded_length");
            downloadModel.contentType = jsonObject.optString("Content-Type");
            downloadModel.lastModifiedAt = jsonObject.optLong("Last-Modified");
            downloadModel.location = jsonObject.optString("Location");
            downloadModel.supportResume = jsonObject.optBoolean("support_resume", false);
            return downloadModel;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null model yields an empty object. With org.json, putting a null string removes the key,
     * and parseModel later reads it back as "". If a put throws, the later keys are skipped and
     * the partly filled object is still returned.
     */
    public static JSONObject toJson(DownloadModel downloadModel) {
        JSONObject jsonObject = new JSONObject();
        if (downloadModel != null) {
            try {
                jsonObject.put("file_url", downloadModel.url);
                jsonObject.put("ETag", downloadModel.eTag);
                jsonObject.put("Content-MD5", downloadModel.md5);
                jsonObject.put("Content-Length", downloadModel.totalBytes);
                jsonObject.put("downloaded_length", downloadModel.downloadedBytes);
                jsonObject.put("Content-Type", downloadModel.contentType);
                jsonObject.put("Last-Modified", downloadModel.lastModifiedAt);
                jsonObject.put("Location", downloadModel.location);
                jsonObject.put("support_resume", downloadModel.supportResume);
            } catch (Exception ignored) {
            }
        }
        return jsonObject;
    }
}
