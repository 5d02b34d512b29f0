/*
 * Converts a DownloadModel to and from the JSON kept in "-header" sidecar files. Most keys mirror
 * HTTP header names, and the rest (file_url, downloaded_length, download_time, support_resume) are
 * its own. readFromFile returns null for a missing file, empty content or any parse failure.
 * toJson and parseJson use the same key set, so a written sidecar reads back into the same fields.
 */
package com.vallania.sdk.base.common.download.utils;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public abstract class DownloadModelJson {
    public static DownloadModel readFromFile(File file) {
        FileInputStream fis = null;
        try {
            if (file != null) {
                if (file.exists()) {
                    fis = new FileInputStream(file);
                }
            }
        } catch (Exception e) {
            return null;
        }
        // A null or nonexistent file leaves fis null, and null is returned.
        if (fis == null) {
            return null;
        }

        try {
            String json = StreamUtils.readToString(fis);
            // Empty content counts as no model rather than an error.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject bean = new JSONObject(json);
            return parseJson(bean);
        } catch (Exception e) {
            return null;
        }

    }

    public static DownloadModel parseJson(JSONObject jsonObject) {
        try {
            DownloadModel headerBean = new DownloadModel();
            // opt getters never throw on missing keys: strings default to "", longs to 0 and
            // support_resume to false.
            headerBean.url = jsonObject.optString("file_url");
            headerBean.eTag = jsonObject.optString("ETag");
            headerBean.md5 = jsonObject.optString("Content-MD5");
            headerBean.totalBytes = jsonObject.optLong("Content-Length");
            headerBean.downloadedBytes = jsonObject.optLong("downloaded_length");
            headerBean.maxAge = jsonObject.optLong("max-age");
            headerBean.downloadTime = jsonObject.optLong("download_time");
            headerBean.contentType = jsonObject.optString("Content-Type");
            headerBean.lastModifiedAt = jsonObject.optLong("Last-Modified");
            headerBean.location = jsonObject.optString("Location");
            headerBean.supportResume = jsonObject.optBoolean("support_resume", false);
            return headerBean;
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject toJson(DownloadModel fileHeaderTask) {
        JSONObject json = new JSONObject();
        // A null model gives an empty object instead of null.
        if (fileHeaderTask == null) {
            return json;
        }
        try {
            // org.json drops a key whose value is null, so a null url comes back from parseJson as
            // "".
            json.put("file_url", fileHeaderTask.url);
            json.put("ETag", fileHeaderTask.eTag);
            json.put("Content-MD5", fileHeaderTask.md5);
            json.put("Content-Length", fileHeaderTask.totalBytes);
            json.put("downloaded_length", fileHeaderTask.downloadedBytes);
            json.put("max-age", fileHeaderTask.maxAge);
            json.put("download_time", fileHeaderTask.downloadTime);
            json.put("Content-Type", fileHeaderTask.contentType);
            json.put("Last-Modified", fileHeaderTask.lastModifiedAt);
            json.put("Location", fileHeaderTask.location);
            json.put("support_resume", fileHeaderTask.supportResume);
        } catch (Exception ignored) {

        }
        return json;
    }
}
