/*
 * Lets implementers handle outcomes in onDownloadResult: the default onComplete forwards the file
 * and error unchanged, so only onDownloadResult needs overriding.
 */
package com.vallania.sdk.base.common.download.listener;

import com.vallania.sdk.base.common.download.model.DownloadError;

import java.io.File;

/**
 * A {@link DownloadListener} whose implementers name the outcome onDownloadResult.
 */
public interface DownloadResultListener extends DownloadListener {
    void onDownloadResult(File cacheFile, DownloadError downloadError);

    @Override
    default void onComplete(File file, DownloadError error) {
        onDownloadResult(file, error);
    }
}
