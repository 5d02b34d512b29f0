/*
 * Converts the download model to and from the JSON kept in header files. readHeader loads a file
 * and passes its text to parseHeader. toJson writes the same keys that parseHeader reads, so a
 * model survives a round trip, except that null strings come back as empty strings.
 */
package com.vallania.sdk.base.common.download.utils;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public abstract class DownloadModelParser {
    /**
     * Returns null when the file is null or missing, when it is empty, or when it is not valid
     * JSON; the whole stream is read before parsing.
     */
    public static DownloadModel readHeader(File file) {
        FileInputStream inputStream = null;
        DownloadModel _downloadHeader = null;
        try {
            if (file != null && file.exists()) {
                inputStream = new FileInputStream(file);
            }
            if (inputStream == null) {
                return _downloadHeader;
            }
            String headerStr = StreamUtils.readStream(inputStream);
            if (TextUtils.isEmpty(headerStr)) {
                return null;
            }
            _downloadHeader = DownloadModelParser.parseHeader(new JSONObject(headerStr));
        } catch (Exception e) {
            return null;
        }
        return _downloadHeader;
    }

    /**
     * The opt getters do not throw on missing keys: absent strings become "" and absent numbers
     * become 0, so a partial header still yields a model.
     */
    public static DownloadModel parseHeader(JSONObject headerJson) {
        try {
            DownloadModel model = new DownloadModel();
            model.url = headerJson.optString("file_url");
            model.etag = headerJson.optString("ETag");
            model.contentMd5 = headerJson.optString("Content-MD5");
            model.contentLength = headerJson.optLong("Content-Length");
            model.downloadedLength = headerJson.optLong("downloaded_length");
            model.maxAge = headerJson.optLong("max-age");
            model.downloadTime = headerJson.optLong("download_time");
            model.contentType = headerJson.optString("Content-Type");
            model.lastModified = headerJson.optLong("Last-Modified");
            model.location = headerJson.optString("Location");
            return model;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * A null model gives an empty object rather than null. Putting a null string removes that key,
     * and a failing put leaves the keys written so far.
     */
    public static JSONObject toJson(DownloadModel model) {
        JSONObject headerJson = new JSONObject();
        if (model == null) {
            return headerJson;
        }
        try {
            headerJson.put("file_url", model.url);
            headerJson.put("ETag", model.etag);
            headerJson.put("Content-MD5", model.contentMd5);
            headerJson.put("Content-Length", model.contentLength);
            headerJson.put("downloaded_length", model.downloadedLength);
            headerJson.put("max-age", model.maxAge);
            headerJson.put("download_time", model.downloadTime);
            headerJson.put("Content-Type", model.contentType);
            headerJson.put("Last-Modified", model.lastModified);
            headerJson.put("Location", model.location);
        } catch (Exception e) {

        }
        return headerJson;
    }
}
