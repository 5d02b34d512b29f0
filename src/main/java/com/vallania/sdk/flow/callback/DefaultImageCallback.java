/*
 * Shows a downloaded image file in an ImageView and hides the view when no image can be shown.
 * onResult sends an existing File to showBitmap and sends every other input, or any exception, to
 * showDefaultImage. showBitmap also falls back to showDefaultImage when decoding returns null. The
 * context and view are held through weak references, and each view change is posted to the UI
 * thread, so results may arrive on any thread.
 */
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BitmapUtils;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;

public final class DefaultImageCallback implements ApiResultCallback {
    public final WeakReference contextRef;
    public final WeakReference viewRef;

    public DefaultImageCallback(Context context, ImageView imageView) {
        this.contextRef = new WeakReference(context);
        this.viewRef = new WeakReference(imageView);
    }

    @Override // com.vallania.sdk.flow.api.ApiResultCallback
    public final void onResult(Object dataItem) {
        try {
            if (!(dataItem instanceof File) || !((File) dataItem).exists()) {
                showDefaultImage();
            } else {
                showBitmap(BitmapUtils.decodeFile((File) dataItem), (File) dataItem);
            }
        } catch (Exception e) {
            showDefaultImage();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }

    public final void showBitmap(Bitmap bitmap, File file) {
        try {
            ImageView imageView = (ImageView) this.viewRef.get();
            if (bitmap == null) {
                if (file != null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> Failed to decode image: " + file.getPath());
                }
                showDefaultImage();
                return;
            }
            // The bitmap is handed to the view's message queue through ShowBitmapRunnable rather
            // than set here, because this method can run off the UI thread.
            imageView.post(new ShowBitmapRunnable(imageView, bitmap));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> resolveBitMap Failed: ", e));
        }
    }

    /**
     * The default image here means hiding the view with GONE, so the layout collapses instead of
     * leaving an empty placeholder. Returns silently when the context or the view has been
     * collected.
     */
    public final void showDefaultImage() {
        try {
            Object context = this.contextRef.get();
            final ImageView imageView = (ImageView) this.viewRef.get();
            if (context == null || imageView == null) {
                return;
            }
            if (!(context instanceof Activity)) {
                // Posting to the view lets this method be called from any thread.
                imageView.post(() -> imageView.setVisibility(View.GONE));
                return;
            }
            Activity activity = (Activity) context;
            // A destroyed or finishing activity gets no UI update, so the view is left as it is.
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> imageView.setVisibility(View.GONE));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> showDefaultImage Failed: ", e));
        }
    }
}
