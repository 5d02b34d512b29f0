/*
 * Handles the end of a background-image download. It drops the result when the owning loader is
 * destroyed or a newer request has replaced this one. It reports failure through the fallback
 * callback when no file arrived. Otherwise it hands the file, the weakly held view and the request
 * id back to the owner to apply the blur.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.lang.ref.WeakReference;

/** 背景图下载完成回调，把下载好的本地文件交由 owner 处理模糊背景 */
public final class BlurBackgroundDownloadListener implements FileDownloadManager.FileDownloadListener {

    /**
     * Number of the request this listener serves; it is compared with the owner's counter so that
     * only the latest request's result is used.
     */
    public final int requestId;
    public final WeakReference viewRef;
    public final BlurFallback callback;
    public final BlurBackgroundLoader owner;

    public BlurBackgroundDownloadListener(BlurBackgroundLoader owner,
                                          int requestId,
                                          WeakReference viewRef,
                                          Context appContext,
                                          BlurFallback callback) {
        this.owner = owner;
        this.requestId = requestId;
        this.viewRef = viewRef;
        this.callback = callback;
    }

    @Override
    public void onFinished(File file, String error) {
        try {
            // 已销毁或已有更新的请求时忽略本次结果
            if (owner.destroyed.get() || requestId != owner.requestCounter.get()) {
                return;
            }
            if (file == null || !file.exists()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoBlurBackgroundHelper] loadBlurBackground download failed: " + error);
                if (callback != null) {
                    callback.onFailed();
                }
                return;
            }

            // The view is still only weakly referenced here, so it may already have been collected
            // by the time the owner uses it.
            owner.applyBlurFromFile(file, viewRef, requestId, callback);
        } catch (Exception e) {
            // Any exception in the checks or in the owner's blur step ends as a single onFailed
            // call.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [VideoBlurBackgroundHelper] loadBlurBackground download callback failed: " + e);
            if (callback != null) {
                callback.onFailed();
            }
        }
    }
}
