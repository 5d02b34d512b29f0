/*
 * Stores a CacheHeaderModel as one UTF-8 JSON object and reads it back, mapping totalSize to
 * Content-Length and currentSize to downloaded_length. writeHeader also stamps download_time in
 * epoch milliseconds, which readHeader does not read.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.base.common.download.model.CacheHeaderModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the header file of a cached download, under the keys of
 * {@link DownloadModelJson}: file_url, Content-Length, downloaded_length, Content-Type, Location.
 */
public final class DownloadModelReader {
    private DownloadModelReader() {
    }

    /** Null when the file is missing or unreadable. */
    public static CacheHeaderModel readHeader(File headerFile) {
        // A missing file, a read error and a JSON parse failure all return null, so callers cannot
        // tell them apart.
        if (headerFile == null || !headerFile.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(headerFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A missing key reads as an empty string for text fields and 0 for sizes. Because a
            // null value is not stored by put, a null mimeType reads back as an empty string.
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            CacheHeaderModel model = new CacheHeaderModel();
            model.url = json.optString("file_url");
            model.totalSize = json.optLong("Content-Length");
            model.currentSize = json.optLong("downloaded_length");
            model.mimeType = json.optString("Content-Type");
            model.redirectUrl = json.optString("Location");
            return model;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The JSON is built before the file is opened, so a put failure surfaces as an IOException
     * with the old header intact. The file is then overwritten, not appended.
     */
    public static void writeHeader(File headerFile, CacheHeaderModel model) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("file_url", model.url);
            json.put("Content-Length", model.totalSize);
            json.put("downloaded_length", model.currentSize);
            json.put("Content-Type", model.mimeType);
            json.put("Location", model.redirectUrl);
            json.put("download_time", System.currentTimeMillis());
        } catch (Exception e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(headerFile)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
