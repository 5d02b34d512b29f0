/*
 * Shows a downloaded icon file in an ImageView and reveals an optional placeholder view along with
 * it. onResult acts only on an existing File: it decodes the file and passes the bitmap to
 * showBitmap. showBitmap drops the result when the Activity or view is gone, when the Activity is
 * destroyed or finishing, or when decoding returned null. A failed or unusable result changes
 * neither view.
 */
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.BitmapDecoder;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 加载 iconUrl 后设置图标到 ImageView
 */
public final class IconShowCallback implements ApiResultCallback {

    /**
     * Any of the three weak references may be collected before the result arrives; showBitmap
     * checks the Activity and view before use.
     */
    public final WeakReference<Activity> activityRef;
    public final WeakReference<ImageView> imageViewRef;
    public final WeakReference<View> placeholderRef;

    public IconShowCallback(Activity activity, ImageView imageView, View placeholder, int mediaDrawable) {
        this.activityRef = new WeakReference<>(activity);
        this.imageViewRef = new WeakReference<>(imageView);
        this.placeholderRef = new WeakReference<>(placeholder);
        new WeakReference<>(mediaDrawable);
    }

    @Override
    public final void onResult(Object result) {
        try {
            // Results other than an existing File are ignored, leaving both views unchanged.
            if(result instanceof File && ((File) result).exists())
            {
                File iconMediaPath = (File)result;
                Bitmap bitmap = BitmapDecoder.decodeFile(iconMediaPath);
                showBitmap(bitmap, iconMediaPath);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }

    
    public final void showBitmap(Bitmap bitmap, File icon) {
        try {
            // Each guard below returns silently, so the views stay as they were.
            Activity activity = activityRef != null ? activityRef.get() : null;
            ImageView imageView = imageViewRef != null ? imageViewRef.get() : null;
            if (activity == null || imageView == null)
                return;

            if (activity.isDestroyed())
                return;

            if (activity.isFinishing())
                return;

            // A null bitmap means decoding failed; only the file path is logged, and nothing is
            // hidden.
            if (bitmap == null)
            {
                if(icon != null)
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> Failed to decode image: " + icon.getPath());

                return;
            }
                
            // The placeholder is looked up again inside the UI-thread task, so one collected in
            // the meantime is skipped. It is made visible before the image is set.
            activity.runOnUiThread(() -> {
                if(placeholderRef != null)
                {
                    View placeholder = placeholderRef.get();
                    if(placeholder != null)
                        placeholder.setVisibility(View.VISIBLE);
                }

                if (imageView != null)
                {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> resolveBitMap Failed: ", e));
        }
    }

}
