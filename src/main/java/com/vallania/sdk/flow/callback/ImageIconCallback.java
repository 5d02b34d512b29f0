/*
 * Loads an image file received as an API result into an ImageView, scaling it down to fit within
 * 720x1280. It falls back to a default drawable resource when the data is not an existing file,
 * decoding fails, or any step throws. onResult checks and decodes the file and hands the bitmap to
 * showBitmap, which sends a null bitmap to showDefaultImage. Both display methods skip their work
 * when the activity or view is gone, or the activity is destroyed or finishing, and they change
 * the view on the UI thread.
 */
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;

public final class ImageIconCallback implements ApiResultCallback {

    /**
     * These are weak references, so this callback does not keep the activity or view reachable;
     * every use must null-check get().
     */
    public final WeakReference activityRef, imageViewRef, defaultImageRef;

    private final Integer defaultImageBox;

    public ImageIconCallback(final Activity activity, final ImageView imageView, final int defaultImageRes) {
        this.activityRef = new WeakReference<>(activity);
        this.imageViewRef = new WeakReference<>(imageView);
        this.defaultImageBox = defaultImageRes;
        this.defaultImageRef = new WeakReference<>(defaultImageBox);
    }

    @Override
    public final void onResult(Object data) {
        try {
            // Anything other than an existing File, including null, goes straight to the default
            // image.
            if (!(data instanceof File) || !((File) data).exists()) {
                // 文件无效，异常处理
                showDefaultImage();
                return;
            }
            File imgFile = (File) data;
            Bitmap bitmap = null;
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the dimensions into outWidth and outHeight and
                // allocates no pixels; the same options object is reused for the real decode.
                options.inJustDecodeBounds = true;
                // The config is set before the bounds pass but applies to the second decode,
                // because the options object is reused.
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 降低精度减内存
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                options.inJustDecodeBounds = false;
                // 宽高缩放计算
                int width = options.outWidth;
                int height = options.outHeight;
                int inSample = 1; // 默认不缩放
                final float maxW = 720f, maxH = 1280f; // 最大支持宽高
                // 计算缩放比例
                if (width >= height) {
                    if (width > maxW) inSample = (int) ((float) width / maxW);
                } else if (width < height) {
                    if (height > maxH) inSample = (int) ((float) height / maxH);
                }
                if (inSample <= 0) inSample = 1;
                options.inSampleSize = inSample;
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            } catch (Exception ignored) {}
            showBitmap(bitmap, imgFile);
        } catch (Exception e) {
            showDefaultImage();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }

    public final void showBitmap(final Bitmap bitmap, final File file) {
        try {
            final Activity activity = (Activity) activityRef.get();
            final ImageView imageView = (ImageView) imageViewRef.get();
            if (activity == null || imageView == null) return;
            if (activity.isDestroyed()) return;
            if (activity.isFinishing()) return;
            // A null bitmap means decoding failed; the file is only logged when one was passed.
            if (bitmap == null) {
                if (file != null) VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> Failed to decode image: " + file.getPath());
                showDefaultImage();
                return;
            }
            // 保证在主线程设置UI
            activity.runOnUiThread(() -> {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> resolveBitMap Failed: ", e));
        }
    }

    public final void showDefaultImage() {
        try {
            final Activity activity = (Activity) activityRef.get();
            final ImageView imageView = (ImageView) imageViewRef.get();
            if (activity == null || imageView == null) return;
            if (activity.isDestroyed()) return;
            if (activity.isFinishing()) return;
            activity.runOnUiThread(() -> {
                imageView.setVisibility(View.VISIBLE);
                // The resource id is read inside the UI task; defaultImageBox keeps it from being
                // cleared.
                final Integer imageRes = (Integer) defaultImageRef.get();
                // If the reference were cleared, the view would become visible with no image set.
                if (imageRes != null) imageView.setImageResource(imageRes);
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> showDefaultImage Failed: ", e));
        }
    }
}
