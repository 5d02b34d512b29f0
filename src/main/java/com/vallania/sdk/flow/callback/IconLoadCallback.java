/*
 * Receives the result of an icon load and either shows the decoded file in an ImageView or hides
 * that view. onResult decodes an existing File and hands the bitmap to showBitmap. Any other
 * result, a decode that returns null, or an exception ends in showDefaultImage. The context and
 * view are held weakly, so either may be gone by the time the result arrives.
 */
package com.vallania.sdk.flow.callback;

import android.app.Activity;
import android.content.Context;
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
public class IconLoadCallback implements ApiResultCallback {

    /**
     * Used only to choose how showDefaultImage reaches the UI thread and to skip work for a
     * destroyed or finishing Activity.
     */
    public final WeakReference<Context> contextRef;
    public final WeakReference<ImageView> imageViewRef;

    public IconLoadCallback(Context ctx, ImageView imageView) {
        this.contextRef = new WeakReference<>(ctx);
        this.imageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public final void onResult(Object result) {
        try {
            // Anything other than an existing File, including null, hides the icon instead.
            if(result instanceof File && ((File) result).exists())
            {
                File iconMediaPath = (File)result;
                Bitmap bitmap = BitmapDecoder.decodeFile(iconMediaPath);
                showBitmap(bitmap, iconMediaPath);
            }else{
                showDefaultImage();
            }
        } catch (Exception e) {
            showDefaultImage();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> Failed to load icon_url: ", e));
        }
    }

    
    /**
     * Can be reached on whatever thread delivers the result. Posting to the view runs the bitmap
     * update on the view's UI thread.
     */
    public final void showBitmap(Bitmap bitmap, File icon) {
        try {
            ImageView imageView = imageViewRef.get();
            // A null bitmap means decoding failed; the path is logged when it is known, and the
            // icon is hidden.
            if(bitmap == null)
            {
                if(icon != null)
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> Failed to decode image: " + icon.getPath());

                showDefaultImage();
                return;
            }
            
            
            imageView.post(new ShowBitmapRunnable(imageView, bitmap));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> resolveBitMap Failed: ", e));
        }
    }

    // 无法显示图片时隐藏图标
    public final void showDefaultImage() {
        try {
            Context context = contextRef.get();
            ImageView imageView = imageViewRef.get();
            // Once either reference has been collected, there is nothing left to hide.
            if (context == null || imageView == null)
                return;
            // A non-Activity context has no lifecycle to check: the view hides itself on its UI
            // thread.
            if (!(context instanceof Activity)) {
                imageView.post(() -> imageView.setVisibility(View.GONE));
                return;
            }
            Activity activity = (Activity) context;

            // A destroyed or finishing Activity is left alone, so the view keeps its current
            // visibility.
            if (activity.isDestroyed())
                return;

            if (activity.isFinishing())
                return;
            activity.runOnUiThread(() -> imageView.setVisibility(View.GONE));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> showDefaultImage Failed: ", e));
        }
    }

  
}
