/*
 * Decides when a downloading asset counts as ready, and reports that to an AssetResultCallback at
 * most once. The asset can be ready on an early progress report, or at download end through
 * AssetDownloadListener. Two AtomicBooleans are passed in and shared with the listener. finished
 * lets only the first outcome through. progressAllowed, once cleared, blocks every later
 * progress-based completion. For video, an MP4 is accepted early only if its cached file passes
 * the moov atom check. Other known MIME types are accepted at once, and an unknown type is
 * rejected.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoUtils;

import java.util.concurrent.atomic.AtomicBoolean;

class AssetProgressCallback implements AssetDownloadComponent.DownloadCallback
{
    public final int minProgress;
    public final AtomicBoolean finished;
    public final AtomicBoolean progressAllowed;
    public final AssetResultCallback resultListener;
    public final boolean completeOnProgress;

    public AssetProgressCallback(int minProgress, AtomicBoolean finished, AtomicBoolean progressAllowed, AssetResultCallback resultListener, boolean completeOnProgress)
    {
        super();
        this.minProgress = minProgress;
        this.finished = finished;
        this.progressAllowed = progressAllowed;
        this.resultListener = resultListener;
        this.completeOnProgress = completeOnProgress;
    }

    public final void onProgress(int progress, String field, String url)
    {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent], onProgress, url = " + url + "   progress = " + progress);

        // With minProgress 30, a progress of 25 returns with no effect, while 30 goes on to the
        // checks below.
        if (progress < this.minProgress)
        {
            return;
        }

        if (this.finished.get())
        {
            return;
        }

        // A false flag means an earlier video check failed, so only a full download can complete
        // this asset now.
        if (!this.progressAllowed.get())
        {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent], onProgress, can not callback when progressing");
            return;
        }

        if (TextUtils.equals(field, "video"))
        {
            // 视频资源，检查视频是否可播放
            boolean canPlyerRef = false;

            try
            {
                // If the MIME type is empty or the lookup throws, canPlyerRef stays false. The
                // asset is then not completed here, and progressAllowed is cleared.
                String suffix = FileCache.getMimeType(url);
                if (!TextUtils.isEmpty(suffix))
                {
                    if (TextUtils.equals(suffix.toLowerCase(), "video/mp4"))
                    {
                        // The check runs on the partially written cache file for this URL, so the
                        // result depends on how much has arrived so far.
                        canPlyerRef = VideoUtils.hasMoovAtom(FileCache.getCacheFile(url));
                    }
                    else
                    {
                        canPlyerRef = true;
                    }
                }
            }
            catch (Exception e)
            {
            	VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [VideoUtils]  canPlayVideo " + "Failed: " + e);
            }

           VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent], onProgress, canPlayVideo = " + canPlyerRef);

            if (canPlyerRef)
            {
                this.onAssetFinished(progress, field, url);
            }
            else
            {
                // Clearing the shared flag is permanent for this callback. Later progress events
                // return early, even if more data would make the file playable.
                this.progressAllowed.set(false);
            }

        }
        else
        {
            this.onAssetFinished(progress, field, url);
        }

    }

    public final void onAssetFinished(int percent, String type, String url)
    {
        // This is the same guard the listener uses for failures, so success and failure can never
        // both be reported.
        if (this.finished.compareAndSet(false, true))
        {
          VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent], asset finish , url = " + url + "   progress = " + percent);
            // The percent is boxed into the Serializable message. completeOnProgress is passed
            // through unchanged and decides whether the result listener acts at all.
            this.resultListener.onResult(true, this.completeOnProgress, url, Integer.valueOf(percent));
        }

    }
}
