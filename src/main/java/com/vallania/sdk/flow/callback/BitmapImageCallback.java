/*
 * Decodes an image file delivered through ApiResultCallback and shows it in an ImageView. The
 * activity and the view are held only weakly, so a pending result does not keep them alive.
 * onResult checks the file and decodes it. showBitmap then decides whether anything can still be
 * displayed and switches to the UI thread to set the bitmap. Inputs that are not an existing File
 * are ignored, which leaves the view as it is.
 */
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BitmapUtils;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;

public final class BitmapImageCallback implements ApiResultCallback {
    
    public final WeakReference activityRef;
    public final WeakReference viewRef;

    public BitmapImageCallback(Activity activity, ImageView imageView) {
        this.activityRef = new WeakReference(activity);
        this.viewRef = new WeakReference(imageView);
    }

    @Override
    public final void onResult(Object dataItem) {
        try {
            if (dataItem instanceof File && ((File) dataItem).exists()) {
                // decodeFile may return null; showBitmap handles that case by logging the file's
                // path and showing nothing.
                showBitmap(BitmapUtils.decodeFile((File) dataItem), (File) dataItem);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }

    public final void showBitmap(Bitmap bitmap, File file) {
        try {
            WeakReference weakReference = this.activityRef;
            final Activity activity = weakReference != null ? (Activity) weakReference.get() : null;
            WeakReference weakReference2 = this.viewRef;
            final ImageView imageView = weakReference2 != null ? (ImageView) weakReference2.get() : null;
            
            // With no live activity or view the decoded bitmap would never be shown, so it is
            // recycled at once to release its pixel memory.
            if (activity == null || imageView == null || activity.isDestroyed() || activity.isFinishing()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }

            if (bitmap == null) {
                if (file != null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> Failed to decode image: " + file.getPath());
                }
                return;
            }
            
            // runOnUiThread runs the block immediately when already on the UI thread and posts it
            // otherwise, so onResult may be called from a worker thread.
            activity.runOnUiThread(() -> {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> resolveBitMap Failed: ", e));
        }
    }
}
