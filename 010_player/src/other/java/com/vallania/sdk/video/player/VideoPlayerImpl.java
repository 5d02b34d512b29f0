/*
 * Plays a video URL through a SimpleExoPlayer while FileDownloadManager downloads the same URL,
 * and reports state, progress, buffering, size, first-frame and error events to IVideoPlayer
 * listeners. prepare starts the download and a file lookup on a shared background executor, and
 * prepareImpl builds the player around a progressive media source for the local file. Control
 * calls go through runOnUiThread, which runs a task at once on the main looper or posts it there,
 * while ExoPlayerListener turns player callbacks into PlayStateMachine transitions. Fields such as
 * isRenderFirst, resetRetryCount, pendingSeekPosition and lastPosition link these paths: until the
 * first frame renders, codec errors, stuck buffering and the two delayed watchdogs can lead to
 * resetPlayer, which releases and rebuilds the player at most MAX_RETRY_COUNT times per instance.
 */
package com.vallania.sdk.video.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.Const;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.video.exo.ExoPlayerImpl;
import com.vallania.sdk.video.exo.MediaItem;
import com.vallania.sdk.video.exo.ExoPlayerImplInternal;
import com.vallania.sdk.video.exo.PlaylistTimeline;
import com.vallania.sdk.video.exo.MediaMetadata;
import com.vallania.sdk.video.exo.SimpleExoPlayer;
import com.vallania.sdk.video.exo.MediaSourceHolder;
import com.vallania.sdk.video.exo.IllegalSeekPositionException;
import com.vallania.sdk.video.exo.Timeline;
import com.vallania.sdk.video.exo.DeviceInfo;
import com.vallania.sdk.video.exo.PlaybackException;
import com.vallania.sdk.video.exo.Tracks;
import com.vallania.sdk.video.guava.ProgressiveMediaSource;
import com.vallania.sdk.video.guava.ShuffleOrder;
import com.vallania.sdk.video.guava.ProgressiveMediaExtractor;
import com.vallania.sdk.video.exo.ExoPlaybackException;
import com.vallania.sdk.video.exo.PlaybackInfo;
import com.vallania.sdk.video.exo.PlaybackParameters;
import com.vallania.sdk.video.guava.Util;
import com.vallania.sdk.video.exo.Player;
import com.vallania.sdk.video.guava.VideoSize;
import com.vallania.sdk.video.exo.ExoPlayer;
import com.vallania.sdk.video.guava.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IVideoPlayer backed by SimpleExoPlayer. Public calls are funnelled onto the main thread, and the player plays
 * a local file obtained from the URL. Two watchdogs rebuild the player when it stalls before the
 * first frame.
 */
public class VideoPlayerImpl implements IVideoPlayer {

    private static final String TAG = "VideoPlayerManager";

    /**
     * Cap on resetRetryCount. resetRetryCount is only ever incremented, so this bounds rebuilds
     * over the whole life of the object, not per error. The soft-decode branch, the
     * stuck-buffering branch and both watchdog postings check it before acting.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Delay in milliseconds for posting renderResetPlayer after the player reports READY while no
     * frame has rendered yet; onRenderedFirstFrame removes the post if a frame arrives first.
     */
    private static final long RENDER_RESET_DELAY = 1000L;
    /**
     * Delay in milliseconds for posting bufferResetPlayer after the first BUFFERING report; a
     * READY report or a release removes it before it fires.
     */
    private static final long BUFFER_RESET_DELAY = 6000L;
    /**
     * Sentinel for pendingSeekPosition and lastPosition. Readers test for values above zero, so a
     * position of exactly 0 is treated the same as "no position" and is not resumed.
     */
    private static final long NO_PENDING_SEEK = -1L;
    protected final static int MSG_UPDATE_PROGRESS = 1;
    protected final static int MSG_UPDATE_PROGRESS_INTERVAL = 100;
    /**
     * Static, so the background file lookups of every player instance share one thread and run one
     * at a time in submission order.
     */
    private static final ExecutorService mBackgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Null until createPlayerImpl succeeds, and set back to null only by a shutdown release. A
     * non-shutdown release leaves the released instance here until the next build replaces it, so
     * null checks alone do not show that the player is usable.
     */
    SimpleExoPlayer player;
    View view;
    private ExoPlayerListener playerListener;
    private com.vallania.sdk.video.guava.DataSource.Factory dataSourceFactory;
    /**
     * Guards createPlayerImpl so a second prepare does not build a second player; resetPlayer and
     * the matroska path in startImpl clear it before rebuilding.
     */
    private boolean isCreatePlayer = false;
    /**
     * Set on the first rendered frame and not cleared anywhere in this class. Once true,
     * resetPlayer and the recovery branches stop acting, and callbackPlayerError keeps the real
     * error type instead of replacing it with ERROR_TYPE_FIRST_FRAME.
     */
    private boolean isRenderFirst = false;
    private int resetRetryCount = 0;
    /**
     * Position to seek to on the next READY. startImpl fills it from lastPosition when it
     * re-prepares an idle player, and handlePlayStateChanged consumes it and resets it to
     * NO_PENDING_SEEK.
     */
    private long pendingSeekPosition = NO_PENDING_SEEK;
    /**
     * Last position passed to the progress listener; updatePlayingProgress uses it to drop
     * repeated reports and startImpl uses it as the resume point after the player went idle.
     */
    private long lastPosition = NO_PENDING_SEEK;
    /**
     * When true, createPlayerImpl sets renderer extension mode 2; handlePlayerError sets it after
     * a MediaCodec failure before the first frame.
     */
    private boolean isSoftDecode = false;
    /**
     * Allows one matroska stuck-buffering reset per READY cycle; cleared on READY and when
     * startImpl recreates a matroska player.
     */
    private boolean hasRetriedStuckBuffering = false;
    /**
     * Last requested volume, starting at 0. createPlayerImpl passes it to setVolume after every
     * build so a rebuilt player gets the same volume as the one it replaces.
     */
    private float mVolume = 0.0f;
    final Context context;
    /**
     * Assigned only when prepare proceeds from IDLE; isMatroskaUrl checks and download-listener
     * removal in releaseImplOnUI both read it.
     */
    String mVideoUrl;
    /**
     * Set by start and cleared by pause. While true, every READY report calls start() again, so a
     * start that arrived before the player was ready, or that was rejected in IDLE, is carried out
     * once the player becomes ready.
     */
    boolean resume;
    final PlayStateMachine stateMachine;

    private IVideoPlayer.OnPlayerStateChangeListener mOnStateChangeListener;
    private IVideoPlayer.OnErrorListener mOnErrorListener;
    private IVideoPlayer.OnBufferingListener mOnBufferingListener;
    private IVideoPlayer.OnProgressListener mOnProgressListener;
    private IVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IVideoPlayer.OnFirstFrameListener mOnFirstFrameListener;
    /**
     * Kept so releaseImplOnUI can unregister it from FileDownloadManager under mVideoUrl; a
     * non-shutdown release keeps the reference.
     */
    private SafeFileDownloadListener mSafeFileDownloadListener;

    /**
     * Bound to the main looper, like mainHandler; stopProgressPollingOnUI removes every message
     * and callback on it.
     */
    protected final Handler videoProgressHandler = new ProgressHandler(this, Looper.getMainLooper());

    boolean progressPollingActive = false;

    /**
     * Buffering watchdog posted through mainHandler; releaseImpl removes it together with
     * renderResetPlayer.
     */
    final Runnable bufferResetPlayer = new BufferResetTask(this);

    final Runnable renderResetPlayer = new RenderResetTask(this);

    /**
     * Main-looper handler used for posted UI tasks and both watchdogs. releaseImpl removes only
     * the watchdogs from it, so tasks already posted still run after a release starts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The state machine is built before context is stored and reset at once, so the player starts
     * in the state prepare accepts.
     */
    public VideoPlayerImpl(Context context) {
        stateMachine = new PlayStateMachine(this);
        this.context = context;
        stateMachine.reset();
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"VideoPlayerImpl instance created"});
    }

    @Override
    public void setOnPlayerStateChangeListener(IVideoPlayer.OnPlayerStateChangeListener listener) {
        // The listener is kept by the state machine, which makes the state changes driven by
        // ExoPlayerListener reach it; a shutdown release later sets it to null there.
        stateMachine.setOnStateChangeListener(listener);
    }

    @Override
    public void setOnFirstFrameListener(IVideoPlayer.OnFirstFrameListener listener) {
        mOnFirstFrameListener = listener;
    }

    @Override
    public void setOnErrorListener(IVideoPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnProgressListener(IVideoPlayer.OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    @Override
    public void setOnBufferingListener(IVideoPlayer.OnBufferingListener listener) {
        mOnBufferingListener = listener;
    }

    public void setOnVideoSizeChangedListener(IVideoPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Non-empty URLs are looked up by FetchVideoFileTask through runOnBackgroundThread. An empty
     * URL, or a throw while scheduling, instead posts PrepareVideoTask with a null file to the UI
     * thread through the callback's player, so preparation gets a definite result either way.
     * prepare already rejects empty URLs, so the empty branch matters only for other callers.
     */
    private void obtainVideoFile(String videoUrl, final VideoFileCallback callback) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{" play video url = " + videoUrl});
            if (!TextUtils.isEmpty(videoUrl)) {
                runOnBackgroundThread(new FetchVideoFileTask(this, videoUrl, callback));
            } else {
                if (callback != null) {
                    PrepareFileCallback prepareCallback = (PrepareFileCallback) callback;
                    prepareCallback.videoPlayer.runOnUiThread(new PrepareVideoTask(prepareCallback, null));
                }
            }
        } catch (Throwable e) {
            if (callback != null) {
                PrepareFileCallback prepareCallback = (PrepareFileCallback) callback;
                prepareCallback.videoPlayer.runOnUiThread(new PrepareVideoTask(prepareCallback, null));
            }
        }
    }

    /**
     * Registers a new SafeFileDownloadListener for the URL and replaces the stored one. Any throw
     * is swallowed, so a failed download start does not stop the file lookup that prepare runs
     * next.
     */
    private void continueDownloadVideo(String videoUrl) {
        try {
            if (!TextUtils.isEmpty(videoUrl)) {
                mSafeFileDownloadListener = new SafeFileDownloadListener(this, mOnBufferingListener);
                FileDownloadManager.downloadFileAsyncWithWeak(videoUrl, mSafeFileDownloadListener);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Builds the player once per isCreatePlayer cycle: renderers with decoder fallback, a load
     * control, the SimpleExoPlayer and its ExoPlayerListener, then a progressive media source for
     * the file, which the steps below install as the whole playlist. A null file throws
     * IllegalArgumentException, which prepareImpl reports with code 11001.
     */
    private void createPlayerImpl(File videoFile) {
        if (isCreatePlayer) return;
        if (videoFile != null) {
            com.vallania.sdk.video.exo.DefaultRenderersFactory renderersFactory = new com.vallania.sdk.video.exo.DefaultRenderersFactory(context);
            // Decoder fallback lets the renderers try another decoder when the first one fails to
            // initialise.
            renderersFactory.enableDecoderFallback = true;
            if (isSoftDecode) {
                renderersFactory.extensionRendererMode = 2;
            }
            ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory);
            com.vallania.sdk.video.guava.DefaultLoadControl allocator = new com.vallania.sdk.video.guava.DefaultLoadControl();
            builder.setLoadControl(new com.vallania.sdk.video.exo.LoadControlSupplier(allocator));
            if (builder.buildCalled) {
                throw new IllegalStateException();
            }
            // The builder is marked used before SimpleExoPlayer is built from it.
            builder.buildCalled = true;
            player = new SimpleExoPlayer(builder);
            playerListener = new ExoPlayerListener();
            // block() waits until the player's constructor has signalled completion; the same call
            // comes before every later access to player.player in this class.
            player.constructorFinished.block();
            player.player.addListener(playerListener);
            try {
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A new data source factory is built with each player, and the media source below
            // reads the file through it.
            dataSourceFactory = new com.vallania.sdk.video.guava.DefaultDataSourceFactory(context);

            // Uses the four-extractor factory from getFactory instead of a default set, so only
            // those containers can be parsed.
            ProgressiveMediaExtractor.Factory mediaSourceFactory = getFactory();
            // A file URI, so the data source reads the file downloaded for the URL rather than the
            // network address.
            Uri uri = Uri.fromFile(videoFile);
            MediaItem.ClippingConfiguration.Builder clippingBuilder = new MediaItem.ClippingConfiguration.Builder();
            MediaItem.DrmConfiguration.Builder drmBuilder = new MediaItem.DrmConfiguration.Builder();
            List streamKeys = Collections.EMPTY_LIST;
            ImmutableList subtitles = ImmutableList.EMPTY;
            MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
            // drmBuilder is fresh, so this only throws if a license URI was set without a scheme.
            if (drmBuilder.licenseUri != null && drmBuilder.scheme == null) {
                throw new IllegalStateException();
            }
            MediaItem.LocalConfiguration localConfiguration = null;
            if (uri != null) {
                String mimeType = null;
                // With no DRM scheme set, the configuration carries no DRM entry.
                MediaItem.DrmConfiguration drmConfiguration = drmBuilder.scheme != null ? new MediaItem.DrmConfiguration(drmBuilder) : null;
                localConfiguration = new MediaItem.LocalConfiguration(uri, mimeType, drmConfiguration, null, streamKeys, null, subtitles);
            }
            MediaItem mediaItem = new MediaItem("", new MediaItem.ClippingProperties(clippingBuilder), localConfiguration,
                    new MediaItem.LiveConfiguration(-9223372036854775807L, -9223372036854775807L, -9223372036854775807L, -3.4028235E38F,
                            -3.4028235E38F), MediaMetadata.EMPTY, requestMetadata);
            com.vallania.sdk.video.guava.DefaultLoadErrorHandlingPolicy loadErrorPolicy = new com.vallania.sdk.video.guava.DefaultLoadErrorHandlingPolicy();
            Objects.requireNonNull(localConfiguration);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource(mediaItem, dataSourceFactory, mediaSourceFactory, loadErrorPolicy);

            // Sets the media source on the underlying player and replaces the current playlist.
            player.constructorFinished.block();
            ExoPlayerImpl exoPlayer = player.player;
            exoPlayer.verifyApplicationThread();
            List<ProgressiveMediaSource> mediaSources = Collections.singletonList(mediaSource);
            exoPlayer.verifyApplicationThread();
            exoPlayer.verifyApplicationThread();
            // -1 means no explicit start window. The check further down can then never throw: for
            // a one-window timeline, -1 >= 1 is false.
            int startWindowIndex = -1;
            PlaybackInfo playbackInfo = exoPlayer.playbackInfo;
            // Fills exoPlayer.period for the current period while the old timeline still has
            // entries.
            if (!playbackInfo.timeline.isEmpty()) {
                playbackInfo.timeline.getPeriodByUid(playbackInfo.periodId.periodUid, exoPlayer.period);
            }
            exoPlayer.verifyApplicationThread();
            exoPlayer.getCurrentPositionUsInternal(exoPlayer.playbackInfo);
            // Counts this playlist change as an outstanding operation before its update message is
            // queued.
            exoPlayer.pendingOperationAcks++;
            // Removes every old snapshot from the end backwards, so each index stays valid while
            // the list shrinks.
            if (!exoPlayer.mediaSourceHolderSnapshots.isEmpty()) {
                int removedCount = exoPlayer.mediaSourceHolderSnapshots.size();
                for (int index = removedCount - 1; index >= 0; index--) {
                    exoPlayer.mediaSourceHolderSnapshots.remove(index);
                }
                ShuffleOrder.DefaultShuffleOrder oldShuffleOrder = exoPlayer.shuffleOrder;
                // The loop above removed every entry in mediaSourceHolderSnapshots, so the new order is shorter by
                // removedCount. Values in [0, removedCount) are dropped, other non-negative values
                // shift down by removedCount, and negative values are kept as they are. Example:
                // old order {2, 0, 1} with removedCount 3 leaves an empty array.
                int[] newShuffled = new int[oldShuffleOrder.shuffled.length - removedCount];
                int skipped = 0;
                int[] shuffled = oldShuffleOrder.shuffled;
                for (int index = 0; index < shuffled.length; index++) {
                    int value = shuffled[index];
                    if (value >= 0 && value < removedCount) {
                        skipped++;
                    } else {
                        if (value >= 0) {
                            value -= removedCount;
                        }
                        newShuffled[index - skipped] = value;
                    }
                }
                // The new order keeps randomness by seeding a fresh Random from the old order's
                // next value.
                exoPlayer.shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(newShuffled, new Random(oldShuffleOrder.random.nextLong()));
            }
            // Each source gets a holder and a snapshot at the same index; with the single source
            // built above that is one holder at index 0.
            ArrayList<MediaSourceHolder> holders = new ArrayList<>();
            for (int index = 0; index < mediaSources.size(); index++) {
                MediaSourceHolder holder = new MediaSourceHolder((com.vallania.sdk.video.guava.MediaSource) mediaSources.get(index), exoPlayer.useLazyPreparation);
                holders.add(holder);
                exoPlayer.mediaSourceHolderSnapshots.add(index, new com.vallania.sdk.video.exo.ExoPlayerImpl.MediaSourceHolderSnapshot(holder.uid, holder.mediaSource.timeline));
            }
            // Rebuilds the shuffle order from holders.size(), here 1, so the order and the
            // timeline below describe the same list.
            exoPlayer.shuffleOrder = exoPlayer.shuffleOrder.cloneAndInsert(holders.size());
            PlaylistTimeline timeline = new PlaylistTimeline(exoPlayer.mediaSourceHolderSnapshots, exoPlayer.shuffleOrder);
            if (!timeline.isEmpty() && startWindowIndex >= timeline.windowCount) {
                throw new IllegalSeekPositionException();
            }
            // -1 stands for no window; for the one-source timeline the first window index is 0.
            int firstWindowIndex = timeline.getFirstWindowIndex(false);
            long startPositionMs = -9223372036854775807L;
            PlaybackInfo newPlaybackInfo = exoPlayer.maskTimelineAndPosition(exoPlayer.playbackInfo, timeline, exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(timeline, firstWindowIndex, startPositionMs));
            int playbackState = newPlaybackInfo.playbackState;
            // Masks the reported state until the internal player catches up: state 1 (IDLE) is
            // kept; otherwise a valid window gives 2 (BUFFERING) and no window gives 4 (ENDED).
            // Example: a prepared player with windowCount 1 and firstWindowIndex 0 is masked as 2.
            if (firstWindowIndex != -1 && playbackState != 1) {
                if (!timeline.isEmpty() && firstWindowIndex < timeline.windowCount) {
                    playbackState = 2;
                } else {
                    playbackState = 4;
                }
            }
            PlaybackInfo maskedPlaybackInfo = newPlaybackInfo.copyWithPlaybackState(playbackState);
            ExoPlayerImplInternal internalPlayer = exoPlayer.internalPlayer;
            long startPositionUs = Util.msToUs(startPositionMs);
            ShuffleOrder.DefaultShuffleOrder shuffleOrder = exoPlayer.shuffleOrder;
            com.vallania.sdk.video.guava.SystemHandlerWrapper handler = internalPlayer.handler;
            // Bundles the holders, shuffle order, first window and start position into one update
            // for the internal player.
            ExoPlayerImplInternal.MediaSourceListUpdateMessage update = new ExoPlayerImplInternal.MediaSourceListUpdateMessage(holders, shuffleOrder, firstWindowIndex, startPositionUs);
            com.vallania.sdk.video.guava.SystemHandlerWrapper.SystemMessage handlerMessage = com.vallania.sdk.video.guava.SystemHandlerWrapper.obtainSystemMessage();
            // sendToTarget only queues the update on the looper of handler.handler, so the new sources
            // are applied later, not inside this call.
            Message message = handler.handler.obtainMessage(17, update);
            message.sendToTarget();
            handlerMessage.recycle();
            // True only when the old timeline was non-empty and the period uid changes; on a first
            // build the old timeline is empty, so it is false.
            boolean periodChanged = !exoPlayer.playbackInfo.periodId.periodUid.equals(maskedPlaybackInfo.periodId.periodUid) && !exoPlayer.playbackInfo.timeline.isEmpty();
            // Publishes the masked info on this thread, so state and position reads right after
            // this call already reflect the new playlist while the internal player is still
            // handling the queued update.
            exoPlayer.updatePlaybackInfo(maskedPlaybackInfo, 0, 1, periodChanged, 4, exoPlayer.getCurrentPositionUsInternal(maskedPlaybackInfo), -1);
            // Reapplies the stored volume to the new player.
            setVolume(mVolume);
            // Set last: if any step above throws, the flag stays false and a later call retries
            // the whole build.
            isCreatePlayer = true;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"ExoPlayer created"});
        } else {
            throw new IllegalArgumentException("video file is invalid");
        }
    }

    /**
     * Builds the player, attaches the stored view, moves the state machine to preparing and
     * prepares with playWhenReady false. It does nothing once the state is RELEASE, and any throw
     * is reported through catchHandle with code 11001.
     */
    final void prepareImpl(File videoFile) {
        try {
            if (stateMachine.getState() == PlayState.RELEASE) return;
            createPlayerImpl(videoFile);
            // A SurfaceView is attached through the SimpleExoPlayer wrapper, a TextureView
            // directly on the inner player.
            if (view instanceof SurfaceView) player.setVideoSurfaceView((SurfaceView) view);

            if (view instanceof TextureView) {
                player.constructorFinished.block();
                player.player.setVideoTextureView((TextureView) view);
            }

            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"prepare call exo player prepare"});
            // The state machine moves to preparing before player.prepare, so state callbacks from
            // the player arrive after this transition.
            stateMachine.onPrepare();
            player.constructorFinished.block();
            // Preparing without autoplay: playback begins only when start runs or when READY
            // arrives with resume set.
            player.player.setPlayWhenReady(false);
            player.prepare();
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"prepare call exo player prepare success"});
        } catch (Throwable e) {
            catchHandle(11001, "Error prepareVideo", e);
        }
    }

    @Override
    public void prepare(String videoUrl, View surface) {
        try {
            // Only these two view types can receive video; anything else fails here and is
            // reported through catchHandle with code 11001.
            if (!(surface instanceof SurfaceView) && !(surface instanceof TextureView)) {
                throw new IllegalArgumentException(
                        "Parameter must be either SurfaceView or TextureView");
            }
            // An empty URL is reported the same way, before the view is stored.
            if (TextUtils.isEmpty(videoUrl)) {
                throw new IllegalArgumentException("Video Url is not empty!");
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"prepare player, state = " +
                    stateMachine.getState() + "   videoUrl = " + videoUrl});
            view = surface;
            // The view is stored even when preparation is skipped; the URL only when preparing, so
            // release finds the download listener under it. The download runs alongside the lookup.
            if (stateMachine.getState() != PlayState.IDLE) return;
            mVideoUrl = videoUrl;
            continueDownloadVideo(videoUrl);
            // The download started above and this lookup run at the same time.
            obtainVideoFile(videoUrl, new PrepareFileCallback(this));
        } catch (Exception e) {
            catchHandle(11001, "Error prepareVideo", e);
        }
    }

    /**
     * Handles start in three stages: recovery from FAILED or COMPLETED, then re-preparation when
     * the player is idle, then normal play. Each stage returns after acting, so at most one of
     * them runs per call.
     */
    final void startImpl() {
        boolean isPlaying = false;
        try {
            if (stateMachine.getState() == PlayState.FAILED) {
                try {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                            new Object[]{"start player, handle player when failed, seek to current - 2"});
                    // Re-prepares and steps back 2 ms from the current position. Example: at 5000
                    // the seek goes to 4998. playWhenReady is not changed here.
                    if (player != null) {
                        player.prepare();
                        player.seekTo(player.getCurrentWindowIndex(), getCurrentPosition() - 2);
                    }
                } catch (Throwable ignore) {
                }
                return;
            }

            if (stateMachine.getState() == PlayState.COMPLETED) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"start player, but player completed,  seek to end"});
                try {
                    // Seeks just before the end so the player sits on the last frame. Example:
                    // duration 30000 seeks to 29998; a duration of 2 or less, including an unknown
                    // negative one, skips the seek. A null player throws into the ignored catch.
                    long endDuration = player.getDuration();
                    if (endDuration > 2) {
                        player.seekTo(player.getCurrentWindowIndex(), endDuration - 2);
                    }
                } catch (Throwable ignore) {
                }
                return;
            }
        } catch (Throwable e) {
            catchHandle(11002, "Error resumeVideo", e);
            return;
        }

        try {
            // State 1 is IDLE; pauseImpl stops a playing player, which leaves it here. The last
            // reported position becomes the pending seek: lastPosition 12000 makes the next READY
            // seek to 12000, while 0 or the sentinel leaves no pending seek.
            if (player != null && player.getPlaybackState() == 1) {
                pendingSeekPosition = lastPosition > 0 ? lastPosition : NO_PENDING_SEEK;
                // Matroska files are rebuilt from scratch instead of re-prepared. prepare returns
                // early unless the state is IDLE, so the state machine reset must come before that
                // call. The pending seek set above survives the rebuild and is applied on the new
                // player's first READY.
                if (isMatroskaUrl(mVideoUrl)) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                            "start player, matroska in idle, recreate player, pendingSeekPosition = " + pendingSeekPosition});
                    releaseImplOnUI(false);
                    isCreatePlayer = false;
                    stateMachine.reset();
                    hasRetriedStuckBuffering = false;
                    prepare(mVideoUrl, view);
                    return;
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"start player, re-prepare after stop, " +
                        "pendingSeekPosition = " + pendingSeekPosition});
                player.prepare();
                return;
            }
        } catch (Throwable ignore) {
        }

        try {
            // Same test as isPlaying(). An already playing player skips playerReplay, but progress
            // polling is started in both cases.
            isPlaying = player != null
                    && player.getPlaybackState() == 3
                    && player.getPlayWhenReady()
                    && player.getPlaybackSuppressionReason() == 0;
            if (!isPlaying) {
                playerReplay();
            }
            startProgressPolling();
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"start player, started"});
        } catch (Throwable e) {
            catchHandle(11002, "Error resumeVideo", e);
        }
    }

    /**
     * Tries the surface-aware path for the stored view type. Only when neither path handled the
     * request, for example a null view or a SurfaceView with no holder, does it start playback
     * without checking a surface.
     */
    private void playerReplay() {
        try {
            boolean replayHandled = false;
            if (view instanceof SurfaceView) {
                replayHandled = replayWithSurfaceView((SurfaceView) view);
            }
            if (view instanceof TextureView) {
                replayHandled = replayWithTextureView((TextureView) view);
            }
            if (!replayHandled && player != null) {
                player.constructorFinished.block();
                player.player.setPlayWhenReady(true);
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"ensureSurface, e = " + throwable});
        }
    }

    /**
     * With an available texture, re-attaches it and plays. Otherwise installs
     * ReplayTextureListener and still returns true, so playerReplay does not start playback
     * without a surface. setSurfaceTextureListener replaces any listener the view already had.
     */
    private boolean replayWithTextureView(TextureView tv) {
        if (tv == null || player == null) return false;
        if (tv.isAvailable()) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"replayWithTextureView, textureView is valid, play now"});
            player.constructorFinished.block();
            player.player.setVideoTextureView(tv);
            player.constructorFinished.block();
            player.player.setPlayWhenReady(true);
            return true;
        }
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                new Object[]{"replayWithTextureView, textureView is not valid, wait recreate"});
        tv.setSurfaceTextureListener(new ReplayTextureListener(this, tv));
        return true;
    }

    /**
     * A null holder returns false, so playerReplay starts playback directly. A valid surface is
     * re-attached before playback starts; an invalid one gets a ReplaySurfaceCallback and returns
     * true. Each call made while the surface is invalid adds one more callback.
     */
    private boolean replayWithSurfaceView(SurfaceView sv) {
        if (sv == null || player == null) return false;
        SurfaceHolder holder = sv.getHolder();
        if (holder == null) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"replayWithSurfaceView, SurfaceHolder is null"});
            return false;
        }
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"replayWithSurfaceView, surface is valid, play now"});
            player.setVideoSurfaceView(sv);
            player.constructorFinished.block();
            player.player.setPlayWhenReady(true);
            return true;
        }
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                new Object[]{"replayWithSurfaceView, surface is not Valid, wait recreate"});
        holder.addCallback(new ReplaySurfaceCallback(this, sv));
        return true;
    }

    @Override
    public void start() {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"start player, playState = " + stateMachine.getState()});
            // Set before the state check, so a start rejected in IDLE is still remembered and
            // carried out by the next READY.
            resume = true;
            if (stateMachine.getState() == PlayState.IDLE || stateMachine.getState() == PlayState.RELEASE) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"start player, but player state error"});
                return;
            }
            runOnUiThread(new StartPlayerTask(this));
        } catch (Throwable e) {
            catchHandle(11002, "Error resumeVideo", e);
        }
    }

    /**
     * Stops polling, then clears playWhenReady unless playback has completed. A player that was
     * actually playing is also stopped, which puts it in state 1, so the next startImpl
     * re-prepares it and seeks to lastPosition.
     */
    final void pauseImpl() {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"pause player, playState = " + stateMachine.getState()});
            stopProgressPolling();
            if (player != null) {
                boolean wasPlaying = player.getPlaybackState() == 3
                        && player.getPlayWhenReady()
                        && player.getPlaybackSuppressionReason() == 0;
                // After completion playWhenReady is left as it is.
                if (stateMachine.getState() != PlayState.COMPLETED) {
                    player.constructorFinished.block();
                    player.player.setPlayWhenReady(false);
                }
                if (wasPlaying) {
                    player.constructorFinished.block();
                    ExoPlayerImpl exoPlayer = player.player;
                    exoPlayer.verifyApplicationThread();
                    com.vallania.sdk.video.exo.AudioFocusManager audioFocusManager = exoPlayer.audioFocusManager;
                    exoPlayer.verifyApplicationThread();
                    audioFocusManager.updateAudioFocus(1, exoPlayer.playbackInfo.playWhenReady);
                    exoPlayer.stopInternal((ExoPlaybackException) null);
                    new com.vallania.sdk.video.guava.CueGroup(ImmutableList.EMPTY);
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"pause player, paused, wasPlaying = " + wasPlaying});
            }
        } catch (Throwable e) {
            catchHandle(11003, "Error pauseVideo", e);
        }
    }

    /**
     * Clears polling and both watchdogs on the calling thread first, so a watchdog cannot fire
     * during the teardown. Returns if already released; otherwise ReleasePlayerTask does the rest
     * on the UI thread. resetPlayer calls this with shutdown false.
     */
    private void releaseImpl(boolean shutdown) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"releaseImpl, shutdown = " + shutdown});
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"releaseImpl player, playState = " + stateMachine.getState()});
            stopProgressPolling();
            mainHandler.removeCallbacks(bufferResetPlayer);
            mainHandler.removeCallbacks(renderResetPlayer);
        } catch (Throwable ignore) {
        }

        if (stateMachine.getState() == PlayState.RELEASE) {
            return;
        }
        runOnUiThread(new ReleasePlayerTask(this, shutdown));
    }

    /**
     * Removes ExoPlayerListener first so teardown callbacks do not reach the state machine, then
     * pauses, stops and detaches the surface, each in its own try so one failure does not skip the
     * release.
     */
    final void releaseImplOnUI(boolean shutdown) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"releaseImplOnUI, shutdown = " + shutdown});
            if (player != null) {
                if (playerListener != null) {
                    player.removeListener(playerListener);
                }
                try {
                    player.constructorFinished.block();
                    player.player.setPlayWhenReady(false);
                } catch (Throwable ignore) {
                }
                try {
                    player.constructorFinished.block();
                    ExoPlayerImpl exoPlayer = player.player;
                    exoPlayer.verifyApplicationThread();
                    com.vallania.sdk.video.exo.AudioFocusManager audioFocusManager = exoPlayer.audioFocusManager;
                    exoPlayer.verifyApplicationThread();
                    audioFocusManager.updateAudioFocus(1, exoPlayer.playbackInfo.playWhenReady);
                    exoPlayer.stopInternal((ExoPlaybackException) null);
                    new com.vallania.sdk.video.guava.CueGroup(ImmutableList.EMPTY);
                } catch (Throwable ignore) {
                }
                try {
                    player.constructorFinished.block();
                    ExoPlayerImpl exoPlayer = player.player;
                    exoPlayer.verifyApplicationThread();
                    // Detaches the video output and reports a 0 by 0 surface before clearing the
                    // surface.
                    exoPlayer.removeSurfaceCallbacks();
                    exoPlayer.setVideoOutputInternal((Surface) null);
                    exoPlayer.maybeNotifySurfaceSizeChanged(0, 0);
                    player.constructorFinished.block();
                    player.player.clearVideoSurface();
                } catch (Throwable ignore) {
                }
                player.constructorFinished.block();
                // Not wrapped: a throw here goes to the outer catch, which logs without calling
                // the error listener and skips the steps below.
                player.player.release();
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"release player, released, playState = " + stateMachine.getState()});
            }
            // Only a shutdown release moves the state machine to RELEASE and drops the player, its
            // listener, all callback listeners and the view; a non-shutdown release keeps them for
            // the rebuild.
            if (shutdown) {
                stateMachine.onRelease();
                stateMachine.setOnStateChangeListener(null);
                player = null;
                playerListener = null;
                mOnStateChangeListener = null;
                mOnErrorListener = null;
                mOnBufferingListener = null;
                mOnProgressListener = null;
                mOnVideoSizeChangedListener = null;
                mOnFirstFrameListener = null;
                view = null;
                isCreatePlayer = false;
            }
            // The download listener is unregistered on every release, but only a shutdown release
            // drops the reference.
            SafeFileDownloadListener downloadListener = mSafeFileDownloadListener;
            if (downloadListener != null) {
                FileDownloadManager.removeFileDownloadListener(mVideoUrl, downloadListener);
                if (shutdown) mSafeFileDownloadListener = null;
            }
        } catch (Throwable e) {
            catchHandle(11005, "Error releasePlayer", e, false);
        }
    }

    @Override
    public void pause() {
        // Cleared before the task runs, so a READY arriving in between does not restart playback.
        resume = false;
        runOnUiThread(new PausePlayerTask(this));
    }

    @Override
    public void release() {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"release"});
        releaseImpl(true);
    }

    /**
     * Logs the error, handles it by type, and reports it through callbackPlayerError unless a
     * reset branch returns first. For source errors the reported message gets the detail string
     * from buildSourceErrorDetail appended; other types report the original message.
     */
    private void handlePlayerError(ExoPlaybackException error) {
        String errorMsg = error.getMessage();
        int errorCode = error.errorCode;
        int errorType = error.type;
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, type = " + errorType
                + "   errorCode = " + errorCode + "   errorMsg = " + errorMsg});
        // 0: source error, 1: renderer error, 2: unexpected error, others: remote error
        switch (error.type) {
            case 0:
                Throwable sourceCause = error.getCause();
                Objects.requireNonNull(sourceCause);
                // The cause must be an IOException; a null or different cause throws here, and
                // onPlayerError's catch only logs it, so no error is reported.
                IOException sourceException = (IOException) sourceCause;
                String sourceErrorDetail = buildSourceErrorDetail(sourceException);
                errorMsg = error.getMessage() + sourceErrorDetail;
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                        "player error, Source error: " + errorMsg + "  sourceException = " + sourceException});
                break;
            case 1:
                Throwable throwable = error.getCause();
                Objects.requireNonNull(throwable);
                Exception rendererException = (Exception) throwable;
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, Render error :"
                        + rendererException.getMessage() + "  renderException = " + rendererException});
                // A codec failure before the first frame switches to software decoding and
                // rebuilds. Example: with resetRetryCount 0 or 1 this resets; at 2, or after a
                // frame has rendered, the error is reported.
                if (rendererException instanceof MediaCodec.CodecException
                        && !isRenderFirst
                        && resetRetryCount < MAX_RETRY_COUNT) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                            new Object[]{"player error, use softdecode, reset player"});
                    // isSoftDecode is never cleared, so every later player built by this instance
                    // uses renderer mode 2. While a reset is still allowed, the error is not
                    // reported from this branch; recovery is left to resetPlayer.
                    isSoftDecode = true;
                    resetPlayer("handlePlayerError");
                    return;
                }
                break;
            case 2:
                Throwable unexpectedCause = error.getCause();
                Objects.requireNonNull(unexpectedCause);
                Exception unexpectedException = (RuntimeException) unexpectedCause;
                String unexpectedErrorMsg = unexpectedException.getMessage();
                // A matroska stall is retried once per READY cycle, and only before the first
                // frame, within the retry cap and when the message contains the stuck-buffering
                // text; every other unexpected error is reported.
                if (isMatroskaUrl(mVideoUrl)
                        && !hasRetriedStuckBuffering
                        && !isRenderFirst
                        && resetRetryCount < MAX_RETRY_COUNT
                        && !TextUtils.isEmpty(unexpectedErrorMsg)
                        && unexpectedErrorMsg.contains("Playback stuck buffering and not loading")) {
                    hasRetriedStuckBuffering = true;
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                            new Object[]{"player error, Unexpected stuck buffering on matroska, reset player once"});
                    resetPlayer("stuckBufferingRetry");
                    return;
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, Unexpected error: "
                        + unexpectedErrorMsg + "   unexpectedException = " + unexpectedException});
                break;
            default:
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, Remote error: " +
                        error.getMessage() + "   error = " + error});
                break;
        }
        callbackPlayerError(errorType, errorCode, errorMsg);
    }

    /**
     * Builds a pipe-separated detail string. Example: FileNotFoundException("x") with no cause
     * gives "FILE_NOT_FOUND|exception=FileNotFoundException|exception_msg=x". The FILE_NOT_FOUND
     * marker has no leading separator, and DataSourceException reason 2005 is marked the same way
     * as FileNotFoundException.
     */
    private String buildSourceErrorDetail(Exception exception) {
        if (exception == null) {
            return "|source_exception=null";
        }
        StringBuilder detail = new StringBuilder();
        boolean isFileNotFound = exception instanceof FileNotFoundException
                || (exception instanceof com.vallania.sdk.video.guava.DataSourceException
                && ((com.vallania.sdk.video.guava.DataSourceException) exception).reason == 2005);
        if (isFileNotFound) {
            detail.append("FILE_NOT_FOUND");
        }
        appendSourceErrorField(detail, "exception", exception.getClass().getSimpleName());
        appendSourceErrorField(detail, "exception_msg", exception.getMessage());
        Throwable cause = exception.getCause();
        if (cause != null) {
            appendSourceErrorField(detail, "cause", cause.getClass().getSimpleName());
            appendSourceErrorField(detail, "cause_msg", cause.getMessage());
        }
        return detail.toString();
    }

    /**
     * Empty or null values are left out, so fields never appear with an empty value.
     */
    private void appendSourceErrorField(StringBuilder detail, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        detail.append('|').append(key).append('=').append(value);
    }

    private void catchHandle(int code, String errorMsg, Throwable e) {
        catchHandle(code, errorMsg, e, true);
    }

    /**
     * Does nothing after completion. Otherwise it logs and, when asked, reports an error of type
     * ERROR_TYPE_PLAYER_CRASH described as "message:exception message", for example "Error
     * seekTo:boom". Any throw while reporting is only logged.
     */
    private void catchHandle(int code, String errorMsg, Throwable e, boolean invokeErrorListener) {
        try {
            if (stateMachine.getState() != PlayState.COMPLETED) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, Catch error: extraCode = "
                        + code + "   message = " + errorMsg + "   e = " + e});
                if (invokeErrorListener) {
                    String errorDescribe = errorMsg;
                    if (e != null) {
                        errorDescribe += ":" + e.getMessage();
                    }
                    callbackPlayerError(Const.ERROR_TYPE_PLAYER_CRASH, code, errorDescribe);
                }
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"catchHandle, Exception = " + throwable});
        }
    }

    /**
     * Moves the state machine to failed before calling the listener, so the state changes even
     * with no listener set. Before the first frame every type becomes ERROR_TYPE_FIRST_FRAME,
     * while the code in extra is kept. Errors after completion are dropped.
     */
    private void callbackPlayerError(int type, int extra, String describe) {
        try {
            if (stateMachine.getState() == PlayState.COMPLETED) {
                return;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player error, type = " + type
                    + "   errorCode = " + extra + "   errorMsg = " + describe});
            int uniformType = type;
            if (!isRenderFirst) {
                uniformType = Const.ERROR_TYPE_FIRST_FRAME;
            }
            stateMachine.onFailed();
            if (mOnErrorListener == null) return;
            mOnErrorListener.onError(this, uniformType, extra, describe);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{"callbackPlayerError, Exception = " + throwable});
        }
    }

    private void startProgressPolling() {
        runOnUiThread(new StartProgressPollingTask(this));
    }

    final void stopProgressPolling() {
        runOnUiThread(new StopProgressPollingTask(this));
    }

    /**
     * A null token removes every pending message and callback on the progress handler, not only
     * progress updates.
     */
    final void stopProgressPollingOnUI() {
        progressPollingActive = false;
        videoProgressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops polling when the player is missing, idle, released or completed. Otherwise it clamps
     * the position to the duration and reports it only when it is valid and differs from the last
     * report. Example: duration 10000 and position 10040 reports 10000 once, then polling stops.
     * An unknown or zero duration reports nothing and leaves polling running.
     */
    final void updatePlayingProgress() {
        try {
            if (player == null || player.getPlaybackState() == 1 ||
                    stateMachine.getState() == PlayState.RELEASE ||
                    stateMachine.getState() == PlayState.COMPLETED) {
                stopProgressPolling();
                return;
            }
            long position = getCurrentPosition();
            long duration = getDuration();

            if (duration > 0 && position > duration) position = duration;
            if (!canCallbackProgress(position, duration)) return;
            if (lastPosition == position) return;
            if (mOnProgressListener != null) {
                mOnProgressListener.onProgressChanged(this, position, duration);
            }
            lastPosition = position;
            if (position >= duration) {
                stopProgressPolling();
            }
        } catch (Throwable e) {
            catchHandle(11004, "Error updatePlayingProgress", e);
        }
    }

    private boolean canCallbackProgress(long position, long duration) {
        return duration > 0 && position >= 0 && position <= duration;
    }

    /**
     * Returns at the cap, after the first frame or once released. The count rises before release,
     * so a failing rebuild still uses up an attempt. ResetPlayerTask is handed over after
     * releaseImpl; on the main thread both run at once in that order, and off it both are posted
     * in that order, so the release comes first either way.
     */
    final void resetPlayer(String from) {
        try {
            if (resetRetryCount >= MAX_RETRY_COUNT) return;
            if (isRenderFirst) return;
            if (stateMachine.getState() == PlayState.RELEASE) return;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    new Object[]{" resetPlayer" + " retryCount=" + resetRetryCount + "  from = " + from});
            resetRetryCount++;
            releaseImpl(false);
            isCreatePlayer = false;
            runOnUiThread(new ResetPlayerTask(this));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"resetPlayer：" + e});
        }
    }

    /**
     * The volume is stored even with no player, so createPlayerImpl applies it to the next build.
     */
    final void setVolumeImpl(float volume) {
        try {
            mVolume = volume;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"setVolume, volume = " + volume});
            if (player != null) {
                player.constructorFinished.block();
                player.player.setVolume(volume);
            }
        } catch (Throwable throwable) {
            catchHandle(11007, "Error setVolume", throwable, false);
        }
    }

    /**
     * Clamps to [0, duration - 2]. Example: duration 30000 turns 40000 into 29998 and -5 into 0; a
     * negative duration turns every request into 0.
     */
    final void seekToImpl(long position) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"seekTo, position = " + position});
            if (player != null) {
                position = Math.max(0, Math.min(player.getDuration() - 2L, position));
                player.seekTo(player.getCurrentWindowIndex(), position);
            }
        } catch (Throwable e) {
            catchHandle(11006, "Error seekTo", e, false);
        }
    }

    @Override
    public void setVolume(float volume) {
        runOnUiThread(new SetVolumeTask(this, volume));
    }

    @Override
    public void seekTo(long milliseconds) {
        runOnUiThread(new SeekTask(this, milliseconds));
    }

    /**
     * -1 means no player or a failed read.
     */
    @Override
    public long getDuration() {
        try {
            if (player == null) return -1;
            return player.getDuration();
        } catch (Throwable e) {
            return -1L;
        }
    }

    @Override
    public boolean isPlaying() {
        // Playing means state 3 (READY), playWhenReady set and no suppression reason; any throw
        // counts as not playing.
        try {
            if (player == null) return false;
            if (player.getPlaybackState() != 3) return false;
            if (!player.getPlayWhenReady()) return false;
            return player.getPlaybackSuppressionReason() == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public long getCurrentPosition() {
        try {
            if (player == null) return -1L;
            return player.getCurrentPosition();
        } catch (Throwable e) {
            return -1L;
        }
    }

    /**
     * Each request for extractors gets four new ones: mp4, fragmented mp4, mkv and ogg.
     */
    private ProgressiveMediaExtractor.Factory getFactory() {
        // The source argument is ignored; each extractor request gets a new adapter with new
        // extractors, so no extractor instance is shared between loads.
        return sourceArg -> new com.vallania.sdk.video.guava.BundledExtractorsAdapter(() -> {
            com.vallania.sdk.video.guava.Extractor mp4Extractor = new com.vallania.sdk.video.guava.Mp4Extractor(0);
            com.vallania.sdk.video.guava.Extractor fragmentedExtractor = new com.vallania.sdk.video.guava.FragmentedMp4Extractor(0);
            com.vallania.sdk.video.guava.Extractor mkvExtractor = new com.vallania.sdk.video.guava.MatroskaExtractor(0);
            com.vallania.sdk.video.guava.Extractor oggExtractor = new com.vallania.sdk.video.guava.OggExtractor();
            com.vallania.sdk.video.guava.Extractor[] extractors = {mp4Extractor, fragmentedExtractor, mkvExtractor, oggExtractor};
            return extractors;
        });
    }

    /**
     * Only the URI path counts, case-insensitively, so a query string does not hide the extension.
     * Example: "/v/clip.WEBM?t=1" has path "/v/clip.WEBM" and matches. Empty paths and parse
     * failures return false.
     */
    private boolean isMatroskaUrl(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) return false;
        try {
            Uri uri = Uri.parse(videoUrl.trim());
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) return false;
            String lowerPath = path.toLowerCase(Locale.ROOT);
            return lowerPath.endsWith(".webm") || lowerPath.endsWith(".mkv");
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * On the main thread the task runs synchronously and its throws are only logged; elsewhere it
     * is posted. Callers on the main thread therefore see the effect as soon as the call returns.
     */
    final void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"runOnUiThread exception: " + e});
            }
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * Always posts, even on the main thread, so the delay holds; a null task is ignored.
     */
    private void runOnUiThread(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Tasks submitted from the main thread run on the shared executor; tasks run inline here have
     * every throw swallowed without logging.
     */
    private void runOnBackgroundThread(Runnable runnable) {
        // Off the main thread the task already runs in the background, so it runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"run task in VIDEO_BG_EXECUTOR"});
            mBackgroundExecutor.execute(runnable);
            return;
        }
        try {
            runnable.run();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Inner class, so it reads and changes the outer player's fields directly; createPlayerImpl
     * makes one per built player.
     */
    public class ExoPlayerListener implements Player.Listener {

        /**
         * Per listener, and a new listener comes with each built player, so every rebuild can arm
         * the buffering watchdog once more while the retry cap allows.
         */
        private boolean isFirstBuffer = true;

        @Override
        public void onPlayerError(PlaybackException error) {
            try {
                if (stateMachine.getState() == PlayState.COMPLETED || stateMachine.getState() == PlayState.RELEASE) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                            "player called onPlayerError, but state is finished, playState = " + stateMachine.getState()});
                    return;
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                        "player called onPlayerError, playState = " + stateMachine.getState() + "  error = " + error});
                handlePlayerError((ExoPlaybackException) error);
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"onPlayerError, Exception = " + throwable});
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"player called onRenderedFirstFrame, isRenderFirst = " + isRenderFirst});
                mainHandler.removeCallbacks(renderResetPlayer);
                if (!isRenderFirst && mOnFirstFrameListener != null) {
                    mOnFirstFrameListener.onFirstFrame(VideoPlayerImpl.this);
                }
                isRenderFirst = true;
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"onRenderedFirstFrame, Exception = " + throwable});
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"player called onVideoSizeChanged width="
                        + videoSize.width + ", height=" + videoSize.height});
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(VideoPlayerImpl.this,
                            videoSize.width, videoSize.height);
                }
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"onVideoSizeChanged, Exception = " + throwable});
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            try {
                handlePlayStateChanged(state);
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"onPlaybackStateChanged, Exception = " + throwable});
            }
        }

        /**
         * Acts only while the state machine is neither released nor completed, and maps player
         * states 3, 4 and 2 to watchdog and state-machine work; state 1 is only labeled.
         */
        private void handlePlayStateChanged(int state) {
            if (stateMachine.getState() != PlayState.RELEASE
                    && stateMachine.getState() != PlayState.COMPLETED) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"player called onPlaybackStateChanged, state = " + state});
                String stateStr = "UNKNOWN";
                switch (state) {
                    case 3:
                        // Reaching READY cancels the buffering watchdog and allows another
                        // stuck-buffering retry.
                        mainHandler.removeCallbacks(bufferResetPlayer);
                        hasRetriedStuckBuffering = false;
                        stateStr = "READY";
                        // Every READY before the first frame posts the render watchdog again;
                        // removeCallbacks in onRenderedFirstFrame removes all posted copies.
                        if (!isRenderFirst && resetRetryCount < MAX_RETRY_COUNT) {
                            runOnUiThread(renderResetPlayer, RENDER_RESET_DELAY);
                        }
                        // The pending seek is cleared before seeking, so the READY that follows
                        // this seek does not seek again.
                        if (pendingSeekPosition > 0 && player != null) {
                            long seekToPosition = pendingSeekPosition;
                            pendingSeekPosition = NO_PENDING_SEEK;
                            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                                    new Object[]{"player ready, seek to pending position = " + seekToPosition});
                            player.seekTo(player.getCurrentWindowIndex(), seekToPosition);
                        } else {
                            pendingSeekPosition = NO_PENDING_SEEK;
                        }

                        // Resumes playback that was requested before the player became ready.
                        if (resume) {
                            start();
                        }
                        break;
                    case 4:
                        if (stateMachine.getState() == PlayState.COMPLETED) {
                            return;
                        }
                        stateStr = "ENDED";
                        // Polling stops before the state machine reports completion.
                        stopProgressPolling();
                        stateMachine.onCompleted();
                        break;
                    case 2:
                        stateStr = "BUFFERING";
                        // Only the first BUFFERING of this listener arms the watchdog; later
                        // buffering only updates the state machine.
                        stateMachine.onBuffering();
                        if (isFirstBuffer && resetRetryCount < MAX_RETRY_COUNT) {
                            isFirstBuffer = false;
                            runOnUiThread(bufferResetPlayer, BUFFER_RESET_DELAY);
                        }
                        break;
                    case 1:
                        stateStr = "IDLE";
                        break;
                    default:
                        break;
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"player called onPlaybackStateChanged, stateStr" + stateStr});
            } else {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                        "player called onPlaybackStateChanged, but state is finished, playState = " + stateMachine.getState()});
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {

        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                        "player called onIsPlayingChanged, isPlaying" + isPlaying
                                + "  state = "
                                + stateMachine.getState()});
                // Only a true value moves the state machine to started.
                if (isPlaying) {
                    stateMachine.onStarted();
                } else {
                    // 只有 player 真正处于 pause（playWhenReady=false）时才上报 onPaused，
                    // 缓冲/过渡中的短暂停止不上报。
                    if (player != null && !player.getPlayWhenReady()) {
                        stateMachine.onPaused();
                    } else {
                        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{
                                "onIsPlayingChanged: skip onPaused (playWhenReady=true, likely buffering/transition)"});
                    }
                }
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        new Object[]{"onIsPlayingChanged, Exception = " + throwable});
            }
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        }

        public void onRepeatModeChanged(int repeatMode) {
        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        /**
         * This and the other empty callbacks below leave the player's other events without any
         * effect on this class.
         */
        @Override
        public void onEvents(Player player,
                             Player.Events events) {
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {

        }

        public void onTrackSelectionParametersChanged(com.vallania.sdk.video.guava.TrackSelectionParameters parameters) {

        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        }

        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        }

        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        }

        public void onAudioSessionIdChanged(int audioSessionId) {
        }

        public void onAudioAttributesChanged(com.vallania.sdk.video.guava.AudioAttributes audioAttributes) {
        }

        @Override
        public void onVolumeChanged(float volume) {
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        }

        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        public void onDeviceVolumeChanged(int volume, boolean muted) {
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
        }

        @Deprecated
        public void onCues(List cues) {
        }

        public void onCues(com.vallania.sdk.video.guava.CueGroup cueGroup) {
        }

        public void onMetadata(com.vallania.sdk.video.guava.Metadata metadata) {
        }
    }

}
