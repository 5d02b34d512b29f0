/*
 * Shared base for the video-overlay template layers. It inflates a layout chosen by the subclass
 * into the given container, keeps the container callback, and loads images through one download
 * task that is created on first use. Subclasses supply the layout id through getLayoutResId, fill
 * views in bindTemplateFields and call loadImage for pictures. release releases that task and
 * drops the callback, and the subclasses here that override release call it after clearing their
 * own fields.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.ImageDownloadCallback;
import com.vallania.sdk.base.common.download.ImageDownloadTask;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.VideoEventHandler;

public abstract class BaseTemplateLayer implements TemplateLayer {

    public BaseFullscreenContainer.ContainerCallback containerCallback;
    public boolean landscape = false;
    /**
     * Created on the first loadImage call and shared by every later call; release() releases it.
     */
    public ImageDownloadTask imageDownloadTask;
    public View layoutView;

    /**
     * Receives initConfig.width from init, so whether 2 selects a landscape layout is up to the
     * subclass.
     */
    public abstract int getLayoutResId(int dualOrientation);

    @Override
    public void init(ViewGroup container, BaseFullscreenContainer.ContainerCallback callback, FullscreenContainerInitConfig initConfig) {
        try {
            containerCallback = callback;
            // True only when width is 2, the value of Configuration.ORIENTATION_LANDSCAPE.
            landscape = initConfig.width == 2;
            // Inflated with attachToRoot set to true, so the stored view is the container itself
            // rather than the layout's own root.
            layoutView = LayoutInflater.from(container.getContext())
                    .inflate(getLayoutResId(initConfig.width), container, true);
        } catch (Exception e) {
            // Any failure, including a null config or container, is only logged, and layoutView is
            // left unset.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseDualOrientationTemplateLayer] init Failed: " + e);
        }
    }


    /**
     * No-op by default; none of the four template layers override it.
     */
    @Override
    public void onVideoEvent(VideoEventHandler eventHandler) {

    }

    public final void loadImage(ImageView imageView, String imageUrl) {
        ImageDownloadTask task;
        try {
            // The task is created before the empty-URL check, so even a placeholder-only call
            // leaves a task for release() to release.
            if (imageDownloadTask == null) imageDownloadTask = new ImageDownloadTask();
            if (TextUtils.isEmpty(imageUrl)) {
                // A null or empty URL shows the bundled placeholder and starts no download.
                imageView.setImageResource(R.mipmap.vallania_place_h);
                return;
            }
            task = imageDownloadTask;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1203Layer] fillImage Failed: " + e);
            return;
        }
        try {
            // The shared task is pointed at this URL and view and wired to a new callback, which
            // is handed to the async download.
            task.url = imageUrl;
            task.imageView = imageView;
            ImageDownloadCallback callback = new ImageDownloadCallback(task);
            task.callback = callback;
            FileDownloadManager.downloadFileAsync(imageUrl, callback);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void release() {
        try {
            // Release errors are swallowed so the callback is still cleared below.
            if (imageDownloadTask != null) {
                imageDownloadTask.release();
            }
        }catch (Exception ignored){
        }
        containerCallback = null;

    }
}
