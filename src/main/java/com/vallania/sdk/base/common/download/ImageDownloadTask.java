/*
 * Ties an ImageView and url to a callback registered with FileDownloadManager; release unregisters
 * it and clears the view, so a late result finds no target.
 */
package com.vallania.sdk.base.common.download;

import android.widget.ImageView;

public final class ImageDownloadTask {

    public ImageView imageView;
    public String url;
    public ImageDownloadCallback callback;

    public void release() {
        try {
            if (null != callback) {
                FileDownloadManager.removeFileDownloadListener(url, callback);
                callback = null;
            }
            url = null;
            imageView = null;
        } catch (Exception e) {
        }
    }

    /** {@link #release} under the name other callers use. */
    public void cancel() {
        release();
    }
}
