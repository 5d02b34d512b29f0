/*
 * Shows a downloaded image in the ImageView of an ImageDownloadTask: a missing file shows a
 * placeholder, otherwise the file is decoded and the bitmap is set through View.post on the view's
 * thread.
 */
package com.vallania.sdk.base.common.download;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BitmapUtils;

import java.io.File;

public final class ImageDownloadCallback implements FileDownloadManager.FileDownloadListener {

    public final ImageDownloadTask imageRequest;

    public ImageDownloadCallback(ImageDownloadTask imageRequest) {
        this.imageRequest = imageRequest;
    }

    @Override
    public void onFinished(File file, String url) {
        try {
            ImageView imageView = imageRequest.imageView;
            if (imageView == null) {
                return;
            }
            if (file == null || !file.exists()) {
                imageView.post(() -> {
                    imageView.setImageResource(R.mipmap.vallania_place_h);
                });
                return;
            }
            // Decoding runs on the calling thread; only the view update is posted.
            final Bitmap b = BitmapUtils.decodeFile(file);
            imageView.post(() -> {
                // The view is read again because release may clear it before the post runs; in
                // that case the bitmap is recycled instead of shown.
                ImageView target = imageRequest.imageView;
                if (null != target) {
                    target.setImageBitmap(b);
                } else {
                    if (null != b && !b.isRecycled()) {
                        b.recycle();
                    }
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }
}
