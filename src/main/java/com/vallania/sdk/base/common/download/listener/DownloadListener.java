package com.vallania.sdk.base.common.download.listener;

import com.vallania.sdk.base.common.download.model.DownloadError;

import java.io.File;

/**
 * Outcome of a download request: the cached file, or the error with a null file.
 */
public interface DownloadListener {
    void onComplete(File file, DownloadError error);
}
