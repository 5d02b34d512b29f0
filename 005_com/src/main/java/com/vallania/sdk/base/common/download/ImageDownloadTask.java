package com.vallania.sdk.base.common.download;

import android.widget.ImageView;

public final class ImageDownloadTask {

    public ImageView imageView;
    public String url;
    public ImageDownloadCallback listener;

    /**
     * Unregisters the listener before clearing url, since removal is keyed by url.
     */
    public void release() {
        try {
            if (null != listener) {
                FileDownloadManager.removeFileDownloadListener(url, listener);
                listener = null;
            }
            url = null;
            imageView = null;
        } catch (Exception e) {
        }
    }
}
