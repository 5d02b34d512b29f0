/*
 * Loads a blurred background image into an ImageView from a list of candidate URLs, and hides the
 * view when nothing can be shown. Each load increments requestCounter and carries the new id
 * through startDownload, the download listener and applyBlurFromFile. Any stage whose id no longer
 * matches, or that runs after destroy has set destroyed, drops its work and recycles the bitmaps
 * it made. Only the most recent download listener stays registered, tracked through activeUrl and
 * activeListener. A failed candidate moves on through a BlurFallback chain to the next URL until
 * the list runs out.
 */
package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.executor.BlurTask;
import com.vallania.sdk.base.common.executor.BlurTaskRunner;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BlurBackgroundLoader {

    /**
     * Set only by destroy and never cleared, so a destroyed loader ignores every later load.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Generation number: each new load and each destroy increments it, which makes every earlier
     * requestId stale.
     */
    public final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * URL and listener of the download most recently started, kept so the next load or destroy can
     * unregister that listener from FileDownloadManager.
     */
    public String activeUrl;
    public BlurBackgroundDownloadListener activeListener;

    /**
     * The blurred bitmap this loader last showed; it is recycled when a newer result replaces it
     * and again by destroy.
     */
    public Bitmap blurBitmap;

    /**
     * The view that blurBitmap was set on, so destroy can detach the bitmap before recycling it.
     */
    private WeakReference<ImageView> blurTargetRef;

    /**
     * 从 AdResponse 加载模糊背景
     * 内部自动解析 url 候选：videoResponse.companion.staticResource → jsonBody.imageUrl → jsonBody.iconUrl
     *
     * @param adResponse 广告响应
     * @param target     目标 ImageView，为 null 时不处理
     * @param context    上下文
     */
    public void loadBlurBackground(AdResponse adResponse, ImageView target, Context context) {
        try {
            if (destroyed.get()) {
                return;
            }
            if (target == null) {
                return;
            }
            // The previous listener is removed before a new id is taken, so the earlier download
            // no longer reports to this loader through FileDownloadManager.
            removeActiveDownloadListener();
            final int requestId = requestCounter.incrementAndGet();
            final WeakReference<ImageView> targetRef = new WeakReference<>(target);

            // Only the application context is kept for the pending work; a null context stays
            // null.
            final Context appContext = context != null ? context.getApplicationContext() : null;

            // 解析候选 url 列表
            ArrayList<String> urls = resolveVideoBlurUrls(adResponse);
            // With no usable URL there is nothing to show, so the target is hidden at once.
            if (urls.isEmpty()) {
                hideTarget(target);
                return;
            }
            // Starts at index 0: with the list [companion, image, icon], a failed companion
            // download tries image, then icon, then hides the target.
            loadBlurUrls(urls, 0, targetRef, appContext, requestId);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] loadBlurBackground adResponse failed: ",  e));
            hideTarget(target);
        }
    }

    /**
     * 从图片 URL 下载并加载模糊背景，URL 为空时隐藏目标
     *
     * @param imageUrl 图片 URL，可为 null
     * @param target   目标 ImageView，为 null 时不处理
     * @param context  上下文
     */
    public void loadBlurBackgroundFromUrl(String imageUrl, ImageView target, Context context) {
        try {
            if (destroyed.get()) {
                return;
            }
            if (target == null) {
                return;
            }
            removeActiveDownloadListener();
            final int requestId = requestCounter.incrementAndGet();

            // The id is incremented even for an empty URL, so any older request still running for
            // this loader is invalidated before the target is hidden.
            if (TextUtils.isEmpty(imageUrl)) {
                hideTarget(target);
                return;
            }
            final WeakReference<ImageView> targetRef = new WeakReference<>(target);
            final Context appContext = context != null ? context.getApplicationContext() : null;
            // A single URL has no next candidate, so the fallback only hides the target if the
            // view is still alive.
            startDownload(imageUrl, targetRef, appContext, requestId, new BlurFallback() {
                @Override
                public void onFallback() {
                    ImageView currentTarget = targetRef.get();
                    if (currentTarget != null) {
                        hideTarget(currentTarget);
                    }
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] loadBlurBackground url failed: ", e));
            hideTarget(target);
        }
    }

    /**
     * 销毁，释放资源
     */
    public void destroy() {
        try {
            // destroyed is set and the counter bumped first, so blur tasks and callbacks already
            // in flight see the change and recycle their own bitmaps instead of installing them.
            destroyed.set(true);
            requestCounter.incrementAndGet();
            removeActiveDownloadListener();
            ImageView shownTarget = blurTargetRef != null ? blurTargetRef.get() : null;
            if (shownTarget != null && blurBitmap != null) {
                Drawable shown = shownTarget.getDrawable();
                // The view is cleared only while it still shows this exact bitmap, so a drawable
                // set by other code is left alone and the bitmap is detached before it is
                // recycled.
                if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == blurBitmap) {
                    shownTarget.setImageDrawable(null);
                }
            }
            blurTargetRef = null;
            recycleBitmap(blurBitmap);
            blurBitmap = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] destroy failed: ",  e));
        }
    }

    /**
     * 从 AdResponse 收集候选图片 URL，返回去重后的列表，可能为空
     */
    public static ArrayList<String> resolveVideoBlurUrls(AdResponse adResponse) {
        // Order sets priority: companion static resource, then image URL, then icon URL. Empty and
        // repeated values are skipped, so the list holds zero to three entries. A null adResponse
        // throws inside the try, and an empty list is returned.
        ArrayList<String> urls = new ArrayList<String>();
        try {
            VideoResponse videoResponse = adResponse.getVideoResponse();
            Companion companion = videoResponse != null ? videoResponse.getCompanion() : null;
            String candidate = companion != null ? companion.getStaticResource() : null;
            addBlurUrl(urls, candidate);

            AdJsonBody jsonBody = adResponse.getJsonBody();
            if (jsonBody != null) {
                addBlurUrl(urls, jsonBody.getImageUrl());
                addBlurUrl(urls, jsonBody.getIconUrl());
            }
            return urls;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] resolveVideoBlurUrls failed: ",  e));
            return urls;
        }
    }

    public static void addBlurUrl(ArrayList<String> urls, String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Exact string match, so the same URL found in two fields is tried only once.
            if (urls.contains(url)) {
                return;
            }
            urls.add(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] addBlurUrl failed: ", e));
        }
    }

    /**
     * 顺序加载候选 url，下载成功后应用模糊，全部失败则隐藏目标
     */
    public void loadBlurUrls(final List<String> urls, final int index,
                              final WeakReference<ImageView> targetRef,
                              final Context context, final int requestId) {
        try {
            if (destroyed.get()) {
                return;
            }
            // A newer load or destroy has taken over, so this chain stops without touching the
            // view.
            if (requestId != requestCounter.get()) {
                return;
            }
            // Every candidate has failed, so the target is hidden if the view still exists.
            if (index >= urls.size()) {
                ImageView currentTarget = targetRef.get();
                if (currentTarget != null) {
                    hideTarget(currentTarget);
                }
                return;
            }
            startDownload(urls.get(index), targetRef, context, requestId, new BlurFallback() {
                @Override
                public void onFallback() {
                    loadBlurUrls(urls, index + 1, targetRef, context, requestId);
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] loadBlurBackground urls failed: ", e));
        }
    }

    public void startDownload(String url, WeakReference<ImageView> targetRef,
                               Context context, int requestId, BlurFallback fallback) {
        try {
            BlurBackgroundDownloadListener listener = new BlurBackgroundDownloadListener(
                    this, requestId, targetRef, context, fallback);
            // Recorded before the download starts, so removeActiveDownloadListener can unregister
            // this listener when the next load or destroy runs.
            activeUrl = url;
            activeListener = listener;
            FileDownloadManager.downloadFileAsync(url, listener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] loadBlurBackground download start failed: ", e));
            // If starting the download throws, the fallback runs immediately on the calling
            // thread, moving to the next candidate or hiding the target.
            if (fallback != null) {
                fallback.onFallback();
            }
        }
    }

    /**
     * 从文件解码出 bitmap 并应用模糊
     */
    public void applyBlurFromFile(final File file, final WeakReference<ImageView> targetRef,
                           final int requestId, final BlurFallback fallback) {
        // The task checks destroyed and requestId before decoding and again after the copy, so a
        // request that turned stale while decoding stops before the blur step.
        BlurTaskRunner blurRunner = new BlurTaskRunner(new BlurTask() {
            public Bitmap run() {
                Bitmap original = null;
                Bitmap copy = null;
                try {
                    if (destroyed.get()) {
                        return null;
                    }
                    if (requestId != requestCounter.get()) {
                        return null;
                    }
                    original = BitmapDecoder.decodeFile(file);
                    if (original == null) {
                        return null;
                    }
                    // 复制到可变 bitmap
                    copy = original.copy(Bitmap.Config.ARGB_8888, true);
                    if (copy == null) {
                        original.recycle();
                        return null;
                    }
                    original.recycle();
                    original = null;

                    if (destroyed.get() || requestId != requestCounter.get()) {
                        recycleBitmap(copy);
                        return null;
                    }

                    return BitmapDecoder.blur(copy);
                } catch (Exception e) {
                    // Whatever was allocated before the exception is recycled; recycleBitmap
                    // ignores null and already recycled bitmaps.
                    recycleBitmap(original);
                    recycleBitmap(copy);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] applyBlurFromFile failed: ",  e));
                    return null;
                }
            }
        });
        // Staleness is checked again here, because a new load or destroy may have happened while
        // the task ran; a stale result, or one whose view is gone, is recycled rather than shown.
        blurRunner.onResult = result -> {
            Bitmap blurredResult = (Bitmap) result;
            ImageView currentTarget = targetRef.get();
            if (destroyed.get() || requestId != requestCounter.get() || currentTarget == null) {
                recycleBitmap(blurredResult);
                return;
            }
            if (blurredResult != null) {
                // The loader takes ownership of the new bitmap: the old blurBitmap is recycled,
                // and the target is recorded so destroy can detach this bitmap later.
                recycleBitmap(blurBitmap);
                blurBitmap = blurredResult;
                blurTargetRef = targetRef;
                currentTarget.setScaleType(ImageView.ScaleType.CENTER_CROP);
                currentTarget.setImageBitmap(blurredResult);
                currentTarget.setVisibility(View.VISIBLE);
            } else if (fallback != null) {
                fallback.onFallback();
            }
        };
        blurRunner.start();
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void hideTarget(final ImageView target) {
        if (target == null) {
            return;
        }
        try {
            // The change is posted to the view's message queue, so it runs on the UI thread
            // whichever thread calls hideTarget.
            target.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.setImageDrawable(null);
                        target.setVisibility(View.GONE);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] hideTarget runnable failed: ",
                                        e));
                    }
                }
            });
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] hideTarget failed: ",  e));
        }
    }

    public void removeActiveDownloadListener() {
        try {
            // The listener is unregistered only when both fields are set; both are then cleared
            // unless the removal throws.
            if (!TextUtils.isEmpty(activeUrl) && activeListener != null) {
                FileDownloadManager.removeFileDownloadListener(activeUrl, activeListener);
            }
            activeUrl = null;
            activeListener = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoBlurBackgroundHelper] removeActiveDownloadListener failed: ", e));
        }
    }
}
