/*
 * Plays one video, fetched from a URL into a local file, on a SurfaceView or TextureView through
 * an embedded SimpleExoPlayer, behind the IVideoPlayer interface. prepare checks its input, starts
 * a download and looks up the local file on a shared background executor. prepareImpl takes that
 * file, builds the player once in createPlayerImpl, attaches the view and prepares it paused. Most
 * public calls wrap their work in task objects that run on the main thread, and the *Impl methods
 * hold the player work. PlayStateMachine is the shared state that most entry points check, and
 * ExoPlayerListener turns player callbacks into state changes, first-frame and size events, errors
 * and delayed rebuild timers. Every error path ends in callbackPlayerError, which marks the
 * failure and calls the error listener.
 */
package com.vallania.sdk.video.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import com.vallania.sdk.video.exo.Player;
import com.vallania.sdk.video.exo.ExoPlayerImplInternal;
import com.vallania.sdk.video.exo.MediaItem;
import com.vallania.sdk.video.exo.PlaylistTimeline;
import com.vallania.sdk.video.exo.MediaMetadata;
import com.vallania.sdk.video.exo.SimpleExoPlayer;
import com.vallania.sdk.video.exo.LoadControlSupplier;
import com.vallania.sdk.video.exo.IllegalSeekPositionException;
import com.vallania.sdk.video.exo.MediaSourceHolder;
import com.vallania.sdk.video.exo.DefaultRenderersFactory;
import com.vallania.sdk.video.exo.DeviceInfo;
import com.vallania.sdk.video.exo.Timeline;
import com.vallania.sdk.video.exo.ExoPlaybackException;
import com.vallania.sdk.video.exo.PlaybackException;
import com.vallania.sdk.video.exo.PlaybackInfo;
import com.vallania.sdk.video.exo.Tracks;
import com.vallania.sdk.video.exo.ExoPlayer;
import com.vallania.sdk.video.exo.PlaybackParameters;
import com.vallania.sdk.video.guava.AudioAttributes;
import com.vallania.sdk.video.guava.HttpDataSource;
import com.vallania.sdk.video.guava.SeekTask;
import com.vallania.sdk.video.guava.FetchVideoFileTask;
import com.vallania.sdk.video.guava.DataSource;
import com.vallania.sdk.video.guava.PrepareVideoTask;
import com.vallania.sdk.video.guava.ImmutableList;
import com.vallania.sdk.video.guava.TrackSelectionParameters;
import com.vallania.sdk.video.guava.PrepareFileCallback;
import com.vallania.sdk.video.guava.StartPlayerTask;
import com.vallania.sdk.video.guava.MediaSource;
import com.vallania.sdk.video.guava.VideoTextureListener;
import com.vallania.sdk.video.guava.DefaultLoadErrorHandlingPolicy;
import com.vallania.sdk.video.guava.Mp3Extractor;
import com.vallania.sdk.video.guava.VideoSurfaceCallback;
import com.vallania.sdk.video.guava.PausePlayerTask;
import com.vallania.sdk.video.guava.ReleasePlayerTask;
import com.vallania.sdk.video.guava.DefaultDataSourceFactory;
import com.vallania.sdk.video.guava.Mp4Extractor;
import com.vallania.sdk.video.guava.ProgressHandler;
import com.vallania.sdk.video.guava.BufferResetTask;
import com.vallania.sdk.video.guava.ProgressiveMediaExtractor;
import com.vallania.sdk.video.guava.ShuffleOrder;
import com.vallania.sdk.video.guava.VideoFileCallback;
import com.vallania.sdk.video.guava.SafeFileDownloadListener;
import com.vallania.sdk.video.guava.Util;
import com.vallania.sdk.video.guava.DefaultLoadControl;
import com.vallania.sdk.video.guava.DrmSessionManager;
import com.vallania.sdk.video.guava.TsExtractor;
import com.vallania.sdk.video.guava.VideoSize;
import com.vallania.sdk.video.guava.Metadata;
import com.vallania.sdk.video.guava.ProgressiveMediaSource;
import com.vallania.sdk.video.guava.BundledExtractorsAdapter;
import com.vallania.sdk.video.guava.MatroskaExtractor;
import com.vallania.sdk.video.guava.DefaultDrmSessionManagerProvider;
import com.vallania.sdk.video.guava.AdtsExtractor;
import com.vallania.sdk.video.guava.RenderResetTask;
import com.vallania.sdk.video.guava.FragmentedMp4Extractor;
import com.vallania.sdk.video.guava.ResetPlayerTask;
import com.vallania.sdk.video.guava.CueGroup;
import com.vallania.sdk.video.guava.Extractor;
import com.vallania.sdk.video.guava.SetVolumeTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

public class VideoPlayerImpl implements IVideoPlayer {
    /**
     * Compared against resetRetryCount both in resetPlayer and before either reset timer is
     * scheduled. Since the count only grows, one instance rebuilds its player at most twice.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Milliseconds from reaching READY with no frame yet shown until renderResetPlayer runs.
     * onRenderedFirstFrame cancels it.
     */
    private static final long RENDER_RESET_DELAY = 1000L;
    /**
     * Milliseconds from the first BUFFERING report until bufferResetPlayer runs. Reaching READY
     * cancels it.
     */
    private static final long BUFFER_RESET_DELAY = 6000L;
    /**
     * Static, so every player instance shares one worker thread. File lookups from all players run
     * one at a time, in the order they were submitted.
     */
    private static final ExecutorService mBackgroundExecutor = Executors.newSingleThreadExecutor();
    public final Context context;
    public SimpleExoPlayer player;
    /**
     * Most entry points and callbacks read this first. prepare needs IDLE, start refuses IDLE and
     * RELEASE, and error and state callbacks are dropped after COMPLETED or RELEASE.
     */
    public final PlayStateMachine stateMachine;
    /**
     * Set by prepare before its state check, so a repeated prepare still changes the view that
     * later replays attach.
     */
    public View view;
    /**
     * Set by start and cleared by pause. The READY callback calls start() again while it is true,
     * so a start issued before the player is ready takes effect once it is.
     */
    public boolean resume;
    private DataSource.Factory dataSourceFactory;
    private ExoPlayerListener playerListener;
    /**
     * Makes createPlayerImpl do nothing after a successful build. resetPlayer clears it so that
     * the next prepareImpl builds a new player.
     */
    private boolean isCreatePlayer = false;
    /**
     * Set true on the first rendered frame and never cleared. After that, resets are refused and
     * errors keep their own type instead of ERROR_TYPE_FIRST_FRAME.
     */
    private boolean isRenderFirst = false;
    public String mVideoUrl;
    private int resetRetryCount = 0;
    /**
     * Set by handlePlayerError after a codec error. It is read only when the next player is built,
     * and it is never cleared.
     */
    private boolean isSoftDecode = false;
    /**
     * Last volume given to setVolumeImpl, reapplied to every newly built player. It starts at
     * 0.0f, so a player built before any setVolume call plays silently.
     */
    private float mVolume = 0.0f;
    private IVideoPlayer.OnPlayerStateChangeListener mOnStateChangeListener;
    private IVideoPlayer.OnErrorListener mOnErrorListener;
    private IVideoPlayer.OnBufferingListener mOnBufferingListener;
    private IVideoPlayer.OnProgressListener mOnProgressListener;
    private IVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IVideoPlayer.OnFirstFrameListener mOnFirstFrameListener;
    /**
     * Kept so that releaseImplOnUI can unregister the same listener for mVideoUrl. Each prepare
     * replaces it.
     */
    private SafeFileDownloadListener mSafeFileDownloadListener;
    protected static final int MSG_UPDATE_PROGRESS_INTERVAL = 100;
    protected static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Progress ticks run on the main looper. startImpl schedules the first one
     * MSG_UPDATE_PROGRESS_INTERVAL ms ahead, while pauseImpl, releaseImpl and
     * updatePlayingProgress at the end of the video remove them.
     */
    protected final Handler videoProgressHandler = new ProgressHandler(this, Looper.getMainLooper());

    private static final String TAG = "VideoPlayerManager";
    /**
     * Last position reported to the progress listener. It suppresses repeated reports of the same
     * position, and startImpl seeks back to it after re-preparing from playback state 1.
     */
    private long lastPosition;
    /**
     * Kept as single instances so that removeCallbacks can cancel exactly the pending reset, which
     * removing a new object would not do.
     */
    final Runnable bufferResetPlayer = new BufferResetTask(this);
    final Runnable renderResetPlayer = new RenderResetTask(this);
    /**
     * Carries the UI task posts and both delayed resets. releaseImpl removes only the two reset
     * runnables from it, not tasks already posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void prepare(String videoUrl, View view) {
        try {
            // Both checks throw into the catch below, so bad input is reported through catchHandle
            // as a prepare crash instead of reaching the caller.
            if (!(view instanceof SurfaceView) && !(view instanceof TextureView)) {
                throw new IllegalArgumentException("Parameter must be either SurfaceView or TextureView");
            }
            if (TextUtils.isEmpty(videoUrl)) {
                throw new IllegalArgumentException("Video Url is not empty!");
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "prepare player, state = " + this.stateMachine.getState() + "   videoUrl = " + videoUrl);
            this.view = view;
            // Only IDLE goes on. A second prepare while preparing, playing or after release does
            // nothing beyond storing the view.
            if (this.stateMachine.getState() != PlayState.IDLE) {
                return;
            }
            this.mVideoUrl = videoUrl;
            // The download listener is built with the buffering listener held right now.
            // setOnBufferingListener therefore has to be called before prepare to reach the
            // download.
            continueDownloadVideo(videoUrl);
            obtainVideoFile(videoUrl, new PrepareFileCallback(this));
        } catch (Exception e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PREPARE, "Error prepareVideo", e);
        }
    }

    @Override
    public void start() {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, playState = " + this.stateMachine.getState());
            this.resume = true;
            // resume is already true even when the state is rejected, so a later READY callback
            // can still start playback.
            if (this.stateMachine.getState() == PlayState.IDLE || this.stateMachine.getState() == PlayState.RELEASE) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, but player state error");
            } else {
                runOnUiThread(new StartPlayerTask(this));
            }
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_START, "Error resumeVideo", th);
        }
    }

    @Override
    public void pause() {
        // Cleared on the calling thread before the pause task runs, so a READY callback arriving
        // in between does not call start() again.
        this.resume = false;
        runOnUiThread(new PausePlayerTask(this));
    }

    @Override
    public void release() {
        // true is handed on to ReleasePlayerTask, while resetPlayer passes false.
        releaseImpl(true);
    }

    @Override
    public void setVolume(float volume) {
        runOnUiThread(new SetVolumeTask(this, volume));
    }

    @Override
    public void seekTo(long position) {
        runOnUiThread(new SeekTask(this, position));
    }

    @Override
    public long getDuration() {
        try {
            SimpleExoPlayer exoPlayer = this.player;
            // -1 both when there is no player and when the call throws. With no player,
            // updatePlayingProgress sees position -1 >= duration -1 and stops the ticks.
            return exoPlayer == null ? -1L : exoPlayer.getDuration();
        } catch (Throwable unused) {
            return -1L;
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            SimpleExoPlayer exoPlayer = this.player;
            // Playing means playback state 3, which handlePlayStateChanged logs as READY, with
            // playWhenReady set and suppression reason 0. startImpl and pauseImpl test the same
            // three conditions inline.
            if (exoPlayer == null || exoPlayer.getPlaybackState() != 3 || !exoPlayer.getPlayWhenReady() || exoPlayer.getPlaybackSuppressionReason() != 0) {
                return false;
            }
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    @Override
    public long getCurrentPosition() {
        try {
            SimpleExoPlayer exoPlayer = this.player;
            return exoPlayer == null ? -1L : exoPlayer.getCurrentPosition();
        } catch (Throwable unused) {
            return -1L;
        }
    }

    @Override
    public void setOnPlayerStateChangeListener(IVideoPlayer.OnPlayerStateChangeListener listener) {
        // The state listener is held by the state machine, so state changes reach it from there
        // and not from a field of this class.
        this.stateMachine.setOnStateChangeListener(listener);
    }

    @Override
    public void setOnFirstFrameListener(IVideoPlayer.OnFirstFrameListener listener) {
        this.mOnFirstFrameListener = listener;
    }

    @Override
    public void setOnErrorListener(IVideoPlayer.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    @Override
    public void setOnProgressListener(IVideoPlayer.OnProgressListener listener) {
        this.mOnProgressListener = listener;
    }

    @Override
    public void setOnBufferingListener(IVideoPlayer.OnBufferingListener listener) {
        this.mOnBufferingListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IVideoPlayer.OnVideoSizeChangedListener listener) {
        this.mOnVideoSizeChangedListener = listener;
    }

    @Override
    @SneakyThrows
    public void finalize() {
        super.finalize();
    }

    /**
     * An empty URL, or a failure scheduling the lookup, hands null to the callback on the UI
     * thread. The listener must be a PrepareFileCallback, because it is cast to reach its owner.
     */
    private void obtainVideoFile(final String videoUrl, final VideoFileCallback listener) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, " play video url = " + videoUrl);
            if (TextUtils.isEmpty(videoUrl)) {
                if (listener != null) {
                    PrepareFileCallback callback = (PrepareFileCallback) listener;
                    callback.videoPlayer.runOnUiThread(new PrepareVideoTask(callback, null));
                    return;
                }
                return;
            }
            // The lookup itself is in FetchVideoFileTask. Called from the main thread it runs on
            // the shared executor, and from any other thread it runs inline on the caller.
            runOnBackgroundThread(new FetchVideoFileTask(this, videoUrl, listener));
        } catch (Throwable unused) {
            if (listener != null) {
                PrepareFileCallback callback = (PrepareFileCallback) listener;
                callback.videoPlayer.runOnUiThread(new PrepareVideoTask(callback, null));
            }
        }
    }

    private void continueDownloadVideo(String mVideoUrl) {
        try {
            if (TextUtils.isEmpty(mVideoUrl)) {
                return;
            }
            // A new listener replaces the stored one on each call. Any failure is swallowed, so
            // prepare still goes on to the file lookup.
            this.mSafeFileDownloadListener = new SafeFileDownloadListener(this, this.mOnBufferingListener);
            FileDownloadManager.downloadFileAsyncWithWeak(mVideoUrl, this.mSafeFileDownloadListener);
        } catch (Throwable unused) {
        }
    }

    /**
     * Builds one player for a local file. It wires the listener and data sources, installs a
     * single progressive source as the playlist and reapplies the stored volume. A null file
     * throws IllegalArgumentException, which the catch in prepareImpl reports.
     */
    private void createPlayerImpl(File videoFile) {
        if (this.isCreatePlayer) {
            return;
        }
        if (videoFile != null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.context);
            // Lets the renderer try another decoder when the first one fails to initialise, a
            // standard ExoPlayer renderer option.
            renderersFactory.enableDecoderFallback = true;
            // Only after a codec error has set isSoftDecode does the rebuilt player get
            // extensionRendererMode 2.
            if (this.isSoftDecode) {
                renderersFactory.extensionRendererMode = 2;
            }
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this.context, renderersFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            playerBuilder.setLoadControl(new LoadControlSupplier(loadControl));
            // A builder may build only once. The flag is set before building, and reaching the
            // else side throws the IllegalStateException below.
            if (!playerBuilder.buildCalled) {
                playerBuilder.buildCalled = true;
                this.player = new SimpleExoPlayer(playerBuilder);
                ExoPlayerListener exoPlayerListener = new ExoPlayerListener();
                this.playerListener = exoPlayerListener;
                SimpleExoPlayer exoPlayer = this.player;
                // Waits until the wrapped player has finished constructing. Every direct access to
                // exoPlayer.player in this class is preceded by this block() call.
                exoPlayer.constructorFinished.block();
                // Added straight to the inner listener list. The same instance must stay in
                // playerListener, because releaseImplOnUI removes exactly that object.
                exoPlayer.player.listeners.add(exoPlayerListener);
                Context context = this.context;
                // Falls back to "?" when the package lookup fails. Example result: "vallania/1.2
                // (Linux;Android 13) ExoPlayerLib/2.19.1".
                String versionName = "?";
                try {
                    String packageName = context.getPackageName();
                    versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException unused) {
                }
                // The user agent carries the app's versionName and the platform release. The
                // factory is rebuilt, and replaced, on every player build.
                this.dataSourceFactory = new DefaultDataSourceFactory(context, "vallania/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.19.1");
                ProgressiveMediaExtractor.Factory factories = getFactory();
                // The media item points at the downloaded local file, never at the remote URL.
                Uri fromFile = Uri.fromFile(videoFile);
                MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
                mediaItemBuilder.uri = fromFile;
                MediaItem mediaItem = mediaItemBuilder.build();
                DataSource.Factory factory = this.dataSourceFactory;
                final Object localDrmSessionManager = new Object();
                DrmSessionManager drmSessionManager = null;
                DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
                // getClass() on localConfiguration throws NullPointerException if the item has no
                // local configuration, before its DRM configuration is read.
                mediaItem.localConfiguration.getClass();
                mediaItem.localConfiguration.getClass();
                MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
                // A DRM session manager is requested only when the item carries a DRM
                // configuration and the platform is SDK 18 or newer. Otherwise the source gets
                // DRM_UNSUPPORTED.
                if (drmConfiguration != null && Util.SDK_INT >= 18) {
                    synchronized (localDrmSessionManager) {
                        if (!drmConfiguration.equals(null)) {
                            drmSessionManager = DefaultDrmSessionManagerProvider.createManager(drmConfiguration);
                        }
                        drmSessionManager.getClass();
                    }
                } else {
                    drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
                }
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource(mediaItem, factory, factories, drmSessionManager, loadErrorHandlingPolicy);
                // Replace the current playlist with the single local media source.
                SimpleExoPlayer exoPlayer2 = this.player;
                exoPlayer2.constructorFinished.block();
                ExoPlayerImpl exoPlayerImpl = exoPlayer2.player;
                exoPlayerImpl.verifyApplicationThread();
                List<MediaSource> mediaSources = Collections.singletonList(mediaSource);
                exoPlayerImpl.verifyApplicationThread();
                exoPlayerImpl.verifyApplicationThread();
                int requestedWindowIndex = -1;
                if (!exoPlayerImpl.playbackInfo.timeline.isEmpty()) {
                    int currentWindowIndex = exoPlayerImpl.playbackInfo.timeline.getPeriodByUid(exoPlayerImpl.playbackInfo.periodId.periodUid, exoPlayerImpl.period).windowIndex;
                }
                exoPlayerImpl.verifyApplicationThread();
                exoPlayerImpl.getCurrentPositionUsInternal(exoPlayerImpl.playbackInfo);
                int sdkInt = Util.SDK_INT;
                exoPlayerImpl.pendingOperationAcks++;
                // Every existing snapshot is removed from the last index down, so no removal
                // shifts an entry that is still to be removed.
                if (!exoPlayerImpl.mediaSourceHolderSnapshots.isEmpty()) {
                    int size = exoPlayerImpl.mediaSourceHolderSnapshots.size();
                    int removeIndex = size - 1;
                    while (removeIndex >= 0) {
                        exoPlayerImpl.mediaSourceHolderSnapshots.remove(removeIndex);
                        removeIndex--;
                    }
                    ShuffleOrder.DefaultShuffleOrder oldShuffleOrder = exoPlayerImpl.shuffleOrder;
                    // Rebuilds the shuffle order without the removed indexes. Entries in [0, size)
                    // are dropped and the rest move down by size. For example, {3,0,4,1} with size
                    // 2 becomes {1,2}.
                    int[] newShuffled = new int[oldShuffleOrder.shuffled.length - size];
                    int position = 0;
                    int removedCount = 0;
                    while (true) {
                        int[] shuffled = oldShuffleOrder.shuffled;
                        if (position >= shuffled.length) {
                            break;
                        }
                        int element = shuffled[position];
                        if (element < 0 || element >= size) {
                            int targetIndex = position - removedCount;
                            newShuffled[targetIndex] = element >= 0 ? element - size : element;
                        } else {
                            removedCount++;
                        }
                        position++;
                    }
                    // The new order gets a Random seeded from the old one's next value, so
                    // shuffling stays reproducible from the first seed.
                    exoPlayerImpl.shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(newShuffled, new Random(oldShuffleOrder.random.nextLong()));
                }
                ArrayList holders = new ArrayList();
                for (int index = 0; index < mediaSources.size(); index++) {
                    // One holder per source, with the player's lazy-preparation setting. Its
                    // snapshot is inserted at the same index, so holders and snapshots line up.
                    MediaSourceHolder holder = new MediaSourceHolder(mediaSources.get(index), exoPlayerImpl.useLazyPreparation);
                    holders.add(holder);
                    exoPlayerImpl.mediaSourceHolderSnapshots.add(index, new ExoPlayerImpl.MediaSourceHolderSnapshot(holder.uid, holder.mediaSource.timeline));
                }
                exoPlayerImpl.shuffleOrder = exoPlayerImpl.shuffleOrder.cloneAndInsert(holders.size());
                // The new timeline is built from the snapshots and shuffle order just installed,
                // so it lists exactly the new sources.
                PlaylistTimeline timeline = new PlaylistTimeline(exoPlayerImpl.mediaSourceHolderSnapshots, exoPlayerImpl.shuffleOrder);
                if (!timeline.isEmpty() && requestedWindowIndex >= timeline.windowCount) {
                    throw new IllegalSeekPositionException();
                }
                int firstWindowIndex = timeline.getFirstWindowIndex(false);
                // Long.MIN_VALUE + 1 is both the start position passed to the position mask and
                // the value converted to microseconds for the internal message.
                long startPositionMs = -9223372036854775807L;
                PlaybackInfo playbackInfo = exoPlayerImpl.maskTimelineAndPosition(exoPlayerImpl.playbackInfo, timeline, exoPlayerImpl.maskWindowPositionMsOrGetPeriodPositionUs(timeline, firstWindowIndex, -9223372036854775807L));
                int playbackState = playbackInfo.playbackState;
                // With a valid first window and the player not in state 1, the masked state
                // becomes 2, or 4 when the window lies past the timeline. For one source, window 0
                // gives 2, while a player still in state 1 keeps it.
                if (firstWindowIndex != -1 && playbackState != 1) {
                    if (timeline.isEmpty() || firstWindowIndex >= timeline.windowCount) {
                        playbackState = 4;
                    } else {
                        playbackState = 2;
                    }
                }
                PlaybackInfo newPlaybackInfo = playbackInfo.copyWithPlaybackState(playbackState);
                ExoPlayerImplInternal internalPlayer = exoPlayerImpl.internalPlayer;
                long startPositionUs = Util.msToUs(startPositionMs);
                ShuffleOrder.DefaultShuffleOrder shuffleOrder = exoPlayerImpl.shuffleOrder;
                // Message 17 hands the holders, shuffle order, first window and start time to the
                // internal player's handler. The internal player applies them on its own thread
                // after this call returns.
                internalPlayer.handler.obtainMessage(17, new ExoPlayerImplInternal.MediaSourceListUpdateMessage(holders, shuffleOrder, firstWindowIndex, startPositionUs)).sendToTarget();
                // The flag passed after 0 and 1 is true only when the period uid changed and the
                // old timeline was not empty.
                exoPlayerImpl.updatePlaybackInfo(newPlaybackInfo, 0, 1, (exoPlayerImpl.playbackInfo.periodId.periodUid.equals(newPlaybackInfo.periodId.periodUid) || exoPlayerImpl.playbackInfo.timeline.isEmpty()) ? false : true, 4, exoPlayerImpl.getCurrentPositionUsInternal(newPlaybackInfo), -1);
                // Goes through setVolume, which runs inline on the main thread and is posted from
                // any other thread.
                setVolume(this.mVolume);
                // Set only after every step has succeeded. An exception earlier leaves it false,
                // so the next prepareImpl tries the build again.
                this.isCreatePlayer = true;
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ExoPlayer created");
                return;
            }
            throw new IllegalStateException();
        }
        throw new IllegalArgumentException("video file is invalid");
    }

    /**
     * Builds nothing once released. Attaches the stored view, then moves the state machine to
     * prepare before the player calls.
     * setPlayWhenReady(false) is the same call pauseImpl makes, and playback starts only through playerReplay.
     */
    public final void prepareImpl(File videoFile) {
        try {
            if (this.stateMachine.getState() == PlayState.RELEASE) {
                return;
            }
            // Does nothing if this instance already built a player, so on a repeat call only the
            // view attachment and prepare below run again.
            createPlayerImpl(videoFile);
            View view = this.view;
            // prepare accepts only these two view types, so at most one of the two attachments
            // applies.
            if (view instanceof SurfaceView) {
                this.player.setVideoSurfaceView((SurfaceView) view);
            }
            View view2 = this.view;
            if (view2 instanceof TextureView) {
                SimpleExoPlayer exoPlayer = this.player;
                TextureView textureView = (TextureView) view2;
                exoPlayer.constructorFinished.block();
                exoPlayer.player.setVideoTextureView(textureView);
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "prepare call exo player prepare");
            // The state machine hears about prepare before the player is told to prepare, so a
            // state callback raised by prepare() sees the new state.
            this.stateMachine.onPrepare();
            this.player.setPlayWhenReady(false);
            this.player.prepare();
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "prepare call exo player prepare success");
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PREPARE, "Error prepareVideo", th);
        }
    }

    /**
     * FAILED: re-runs prepare() and seeks 2 back from the current position, without starting playback.
     * COMPLETED: seeks to duration - 2 (10000 gives 9998) and returns. Durations of 2 or less are
     * left untouched.
     */
    public final void startImpl() {
        try {
            if (this.stateMachine.getState() == PlayState.FAILED) {
                try {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, handle player when failed, seek to current - 2");
                    SimpleExoPlayer exoPlayer = this.player;
                    if (exoPlayer != null) {
                        exoPlayer.prepare();
                        SimpleExoPlayer exoPlayer2 = this.player;
                        // Two is subtracted from getCurrentPosition(), which is -1 when no
                        // position can be read.
                        exoPlayer2.seekTo(exoPlayer2.getCurrentWindowIndex(), getCurrentPosition() - 2);
                    }
                } catch (Throwable unused) {
                }
                return;
            }
            if (this.stateMachine.getState() == PlayState.COMPLETED) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, but player completed,  seek to end");
                try {
                    long duration = this.player.getDuration();
                    if (duration <= 2) {
                        return;
                    }
                    SimpleExoPlayer exoPlayer3 = this.player;
                    exoPlayer3.seekTo(exoPlayer3.getCurrentWindowIndex(), duration - 2);
                } catch (Throwable unused2) {
                }
                return;
            }
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_START, "Error resumeVideo", th);
            return;
        }
        try {
            SimpleExoPlayer exoPlayer4 = this.player;
            // After playback state 1, the source is re-run with prepare() and moved back to the last
            // reported progress position, when there is one.
            if (exoPlayer4 != null && exoPlayer4.getPlaybackState() == 1) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, re-prepare after stop, lastPosition = " + this.lastPosition);
                this.player.prepare();
                long lastPosition = this.lastPosition;
                if (lastPosition > 0) {
                    SimpleExoPlayer exoPlayer5 = this.player;
                    exoPlayer5.seekTo(exoPlayer5.getCurrentWindowIndex(), lastPosition);
                }
            }
        } catch (Throwable unused3) {
        }
        try {
            SimpleExoPlayer exoPlayer6 = this.player;
            if (exoPlayer6 != null) {
                // playerReplay runs only if the player is not already playing. The progress tick
                // below is rescheduled either way.
                if (!(exoPlayer6.getPlaybackState() == 3 && exoPlayer6.getPlayWhenReady() && exoPlayer6.getPlaybackSuppressionReason() == 0)) {
                    playerReplay();
                }
            }
            // Removing first keeps a single pending tick, so calling start twice still leaves one
            // message queued.
            this.videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            this.videoProgressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, MSG_UPDATE_PROGRESS_INTERVAL);
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "start player, started");
        } catch (Throwable th2) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_START, "Error resumeVideo", th2);
        }
    }

    /**
     * The TextureView check runs last and wins. The direct setPlayWhenReady(true) is used only when neither
     * helper handled the view, i.e. there is no player or the view is neither type. A helper
     * waiting for its surface returns true, so nothing plays here.
     */
    private void playerReplay() {
        boolean flag = false;
        try {
            View surfaceView = this.view;
            if (surfaceView instanceof SurfaceView) {
                flag = replayWithSurfaceView((SurfaceView) surfaceView);
            }
            View textureView = this.view;
            if (textureView instanceof TextureView) {
                flag = replayWithTextureView((TextureView) textureView);
            }
            if (!flag) {
                SimpleExoPlayer exoPlayer = this.player;
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(true);
                }
            }
        } catch (Throwable th) {
            // Failures while attaching a surface are only logged and never reach the error
            // listener.
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ensureSurface, e = " + th);
        }
    }

    private boolean replayWithTextureView(TextureView textureView) {
        // Both branches with a view and a player return true, so playerReplay's direct fallback
        // runs only when the player or view is missing.
        if (textureView != null && this.player != null) {
            if (textureView.isAvailable()) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "replayWithTextureView, textureView is valid, play now");
                SimpleExoPlayer exoPlayer = this.player;
                exoPlayer.constructorFinished.block();
                exoPlayer.player.setVideoTextureView(textureView);
                this.player.setPlayWhenReady(true);
                return true;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "replayWithTextureView, textureView is not valid, wait recreate");
            // setSurfaceTextureListener replaces any listener already on the view, so repeated
            // waits keep only the newest one.
            textureView.setSurfaceTextureListener(new VideoTextureListener(this, textureView));
            return true;
        }
        return false;
    }

    /**
     * Each call made while the surface is invalid adds one more SurfaceHolder callback. A null
     * holder falls back to the direct setPlayWhenReady(true) in playerReplay.
     */
    private boolean replayWithSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null && this.player != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            if (surfaceHolder == null) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "replayWithSurfaceView, SurfaceHolder is null");
                return false;
            }
            final Surface surface = surfaceHolder.getSurface();
            // A valid surface is reattached and playback starts at once. An invalid one waits for
            // the surface callback.
            if (surface != null && surface.isValid()) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "replayWithSurfaceView, surface is valid, play now");
                this.player.setVideoSurfaceView(surfaceView);
                this.player.setPlayWhenReady(true);
                return true;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "replayWithSurfaceView, surface is not Valid, wait recreate");
            surfaceHolder.addCallback(new VideoSurfaceCallback(this, surfaceView));
            return true;
        }
        return false;
    }

    /**
     * Progress ticks stop even when nothing is done afterwards. When the isPlaying check fails,
     * only playWhenReady is cleared; otherwise the player is also stopped.
     */
    public final void pauseImpl() {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "pause player, playState = " + this.stateMachine.getState());
            // Ticks are removed before the player check, so a pause with no player still stops
            // progress reports.
            this.videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            SimpleExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                if (!(exoPlayer.getPlaybackState() == 3 && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackSuppressionReason() == 0)) {
                    exoPlayer.setPlayWhenReady(false);
                    return;
                }
                this.player.setPlayWhenReady(false);
                SimpleExoPlayer exoPlayer2 = this.player;
                exoPlayer2.constructorFinished.block();
                ExoPlayerImpl exoPlayerImpl = exoPlayer2.player;
                exoPlayerImpl.verifyApplicationThread();
                exoPlayerImpl.verifyApplicationThread();
                exoPlayerImpl.audioFocusManager.updateAudioFocus(1, exoPlayerImpl.playbackInfo.playWhenReady);
                // Stopping leaves the player in playback state 1. A later startImpl looks for that
                // state, re-prepares and seeks back to lastPosition.
                exoPlayerImpl.stopInternal((ExoPlaybackException) null);
                ImmutableList emptyCues = ImmutableList.EMPTY;
                long positionUs = exoPlayerImpl.playbackInfo.positionUs;
                new CueGroup(emptyCues);
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "pause player, paused");
            }
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PAUSE, "Error pauseVideo", th);
        }
    }

    private void releaseImpl(boolean stop) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "release player, playState = " + this.stateMachine.getState());
            // Ticks and both pending resets are cancelled on whatever thread calls, before the
            // state check, so they are cleared even when already released.
            this.videoProgressHandler.removeCallbacksAndMessages(null);
            this.mainHandler.removeCallbacks(this.bufferResetPlayer);
            this.mainHandler.removeCallbacks(this.renderResetPlayer);
        } catch (Throwable unused) {
        }
        // Already released: nothing more is posted, which keeps a repeated release from tearing
        // down twice.
        if (this.stateMachine.getState() == PlayState.RELEASE) {
            return;
        }
        runOnUiThread(new ReleasePlayerTask(this, stop));
    }

    /**
     * The listener is removed first, so no player events arrive during teardown. Each step has its
     * own try, so one failure cannot skip the final release. onRelease runs with or without a
     * player, so a file lookup still pending builds none. The download listener is removed even
     * without a player. Errors are only logged.
     */
    public final void releaseImplOnUI(boolean releaseListener) {
        try {
            SimpleExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                ExoPlayerListener playerListener = this.playerListener;
                if (playerListener != null) {
                    // Removed first, so teardown steps raise no further callbacks into this class.
                    exoPlayer.removeListener(playerListener);
                }
                try {
                    this.player.setPlayWhenReady(false);
                } catch (Throwable unused) {
                }
                try {
                    // Stops the player the same way pauseImpl does, including the audio-focus
                    // update.
                    SimpleExoPlayer exoPlayer2 = this.player;
                    exoPlayer2.constructorFinished.block();
                    ExoPlayerImpl exoPlayerImpl = exoPlayer2.player;
                    exoPlayerImpl.verifyApplicationThread();
                    exoPlayerImpl.verifyApplicationThread();
                    exoPlayerImpl.audioFocusManager.updateAudioFocus(1, exoPlayerImpl.playbackInfo.playWhenReady);
                    exoPlayerImpl.stopInternal((ExoPlaybackException) null);
                    ImmutableList emptyCues = ImmutableList.EMPTY;
                    long positionUs = exoPlayerImpl.playbackInfo.positionUs;
                    new CueGroup(emptyCues);
                } catch (Throwable unused2) {
                }
                try {
                    // Detaches the video output and reports a 0 x 0 surface size, so the released
                    // player holds no surface of the view.
                    SimpleExoPlayer exoPlayer3 = this.player;
                    exoPlayer3.constructorFinished.block();
                    ExoPlayerImpl exoPlayerImpl2 = exoPlayer3.player;
                    exoPlayerImpl2.verifyApplicationThread();
                    exoPlayerImpl2.removeSurfaceCallbacks();
                    exoPlayerImpl2.setVideoOutputInternal((Surface) null);
                    exoPlayerImpl2.maybeNotifySurfaceSizeChanged(0, 0);
                    SimpleExoPlayer exoPlayer4 = this.player;
                    exoPlayer4.constructorFinished.block();
                    ExoPlayerImpl exoPlayerImpl3 = exoPlayer4.player;
                    exoPlayerImpl3.verifyApplicationThread();
                    exoPlayerImpl3.removeSurfaceCallbacks();
                    exoPlayerImpl3.setVideoOutputInternal((Surface) null);
                    exoPlayerImpl3.maybeNotifySurfaceSizeChanged(0, 0);
                } catch (Throwable unused3) {
                }
                this.player.constructorFinished.block();
                // The inner player is released before the state machine moves, so nothing is left
                // running once RELEASE is visible.
                this.player.player.release();
                this.stateMachine.onRelease();
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "release player, released, playState = " + this.stateMachine.getState());
            } else {
                this.stateMachine.onRelease();
            }
            if (this.mSafeFileDownloadListener != null) {
                // The listener is unregistered under mVideoUrl, the URL it was registered with in
                // prepare.
                FileDownloadManager.removeFileDownloadListener(this.mVideoUrl, this.mSafeFileDownloadListener);
            }
        } catch (Throwable th) {
            // false keeps teardown errors out of the error listener. They are only logged.
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_RELEASE, "Error releasePlayer", th, false);
        }
    }

    /**
     * Only a render error caused by MediaCodec.CodecException is handled without reporting. It
     * switches later players to the extensionRendererMode = 2 renderer setting and resets, while a reset is still
     * allowed. Once the retries are used up or a frame was already shown, it is reported like
     * any other error. Every other case ends in callbackPlayerError with the original type.
     */
    private void handlePlayerError(ExoPlaybackException exoPlaybackException) {
        String errorMsg = exoPlaybackException.getMessage();
        int errorCode = exoPlaybackException.errorCode;
        int type = exoPlaybackException.type;
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, type = " + type + "   errorCode = " + errorCode + "   errorMsg = " + errorMsg);
        int type2 = exoPlaybackException.type;
        if (type2 == 1) {
            if (type2 == 1) {
                // A render error's cause is read as an Exception. Resetting is the only path that
                // skips the report at the end.
                Exception renderException = (Exception) exoPlaybackException.getCause();
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, Render error :" + renderException.getMessage() + "  renderException = " + renderException);
                if (renderException instanceof MediaCodec.CodecException && this.resetRetryCount < MAX_RETRY_COUNT && !this.isRenderFirst) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, use softdecode, reset player");
                    // The flag stays set, so every player built later by this instance uses the
                    // setting as well.
                    this.isSoftDecode = true;
                    resetPlayer();
                    return;
                }
            } else {
                throw new IllegalStateException();
            }
        } else if (type2 == 0) {
            if (type2 == 0) {
                // A source error's cause is read as an IOException to build the message. An HTTP
                // status, for example 404, gives "HTTP_ERROR Status code: 404".
                IOException sourceException = (IOException) exoPlaybackException.getCause();
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException httpException = (HttpDataSource.InvalidResponseCodeException) sourceException;
                        errorMsg = "HTTP_ERROR Status code: " + httpException.responseCode;
                    } else {
                        errorMsg = "HTTP_ERROR " + sourceException.getMessage();
                    }
                } else if (sourceException instanceof FileNotFoundException) {
                    // Appended with no separator after the player's own message.
                    errorMsg = errorMsg + "FILE_NOT_FOUND";
                } else {
                    errorMsg = errorMsg + sourceException.getMessage();
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, Source error: " + errorMsg + "  sourceException = " + sourceException);
            } else {
                throw new IllegalStateException();
            }
        } else if (type2 == 2) {
            if (type2 == 2) {
                RuntimeException unexpectedException = (RuntimeException) exoPlaybackException.getCause();
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, Unexpected error: " + unexpectedException.getMessage() + "   unexpectedException = " + unexpectedException);
            } else {
                throw new IllegalStateException();
            }
        } else {
            // Any type other than 0, 1 or 2 is only logged here before it is reported.
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, Remote error: " + exoPlaybackException.getMessage() + "   error = " + exoPlaybackException);
        }
        // The original type is passed on. callbackPlayerError replaces it with
        // ERROR_TYPE_FIRST_FRAME if no frame has rendered yet.
        callbackPlayerError(type, errorCode, errorMsg);
    }

    private void catchHandle(int code, String msg, Throwable e) {
        // Two-argument callers always want the error listener told.
        catchHandle(code, msg, e, true);
    }

    private void catchHandle(int code, String msg, Throwable e, boolean callbackError) {
        try {
            // After completion even the log line is skipped, so late errors from the finished
            // player stay silent.
            if (this.stateMachine.getState() == PlayState.COMPLETED) {
                return;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, Catch error: extraCode = " + code + "   message = " + msg + "   e = " + e);
            if (!callbackError) {
                return;
            }
            if (e != null) {
                // The exception text is joined with a colon, for example "Error seekTo:" followed
                // by its message. Reports always use ERROR_TYPE_PLAYER_CRASH with the given code
                // as extra.
                msg = msg + ":" + e.getMessage();
            }
            callbackPlayerError(Const.ERROR_TYPE_PLAYER_CRASH, code, msg);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "catchHandle, Exception = " + th);
        }
    }

    private void callbackPlayerError(int type, int extra, String errMessage) {
        try {
            if (this.stateMachine.getState() == PlayState.COMPLETED) {
                return;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player error, type = " + type + "   errorCode = " + extra + "   errorMsg = " + errMessage);
            // Before the first frame every error, crash or player, is reported as
            // ERROR_TYPE_FIRST_FRAME.
            if (!this.isRenderFirst) {
                type = Const.ERROR_TYPE_FIRST_FRAME;
            }
            // onFailed runs before the listener is called. A failure inside the listener is only
            // logged.
            this.stateMachine.onFailed();
            if (this.mOnErrorListener != null) {
                this.mOnErrorListener.onError(this, type, extra, errMessage);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "callbackPlayerError, Exception = " + th);
        }
    }

    public final void updatePlayingProgress() {
        try {
            long position = getCurrentPosition();
            long duration = getDuration();
            // At or past the end, ticks are cancelled, but the position is still reported below if
            // it changed. For example, duration 10000 and position 10005 report (10000, 10000).
            if (position >= duration) {
                this.videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }
            // A position that has not changed since the last tick, such as while paused, produces
            // no report.
            if (this.lastPosition == position) {
                return;
            }
            if (position > duration) {
                position = duration;
            }
            this.lastPosition = position;
            if (this.mOnProgressListener != null) {
                this.mOnProgressListener.onProgressChanged(this, position, duration);
            }
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PROGRESS, "Error updatePlayingProgress", th);
        }
    }

    /**
     * At most two resets per instance: resetRetryCount only ever grows. Resets are also refused
     * once a frame has rendered or the player is released. releaseImpl(false) is issued before ResetPlayerTask
     * is posted. Both go through mainHandler, or both run inline, so the old player's teardown
     * always comes before whatever ResetPlayerTask does. isCreatePlayer is cleared so that createPlayerImpl
     * will build again.
     */
    public final void resetPlayer() {
        try {
            if (this.resetRetryCount >= MAX_RETRY_COUNT) {
                return;
            }
            if (!this.isRenderFirst && this.stateMachine.getState() != PlayState.RELEASE) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, " resetPlayer retryCount=" + this.resetRetryCount);
                // Counted before release starts, so a reset that fails partway still uses up an
                // attempt.
                this.resetRetryCount = this.resetRetryCount + 1;
                releaseImpl(false);
                this.isCreatePlayer = false;
                runOnUiThread(new ResetPlayerTask(this));
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "resetPlayer：" + th);
        }
    }

    public final void setVolumeImpl(float volume) {
        try {
            // Stored before the player check, so a volume set before the player exists is applied
            // when createPlayerImpl builds it.
            this.mVolume = volume;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "setVolume, volume = " + volume);
            SimpleExoPlayer exoPlayer = this.player;
            if (exoPlayer != null) {
                exoPlayer.constructorFinished.block();
                exoPlayer.player.setVolume(volume);
            }
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_VOLUME, "Error setVolume", th, false);
        }
    }

    public final void seekToImpl(long position) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "seekTo, position = " + position);
            SimpleExoPlayer exoPlayer = this.player;
            if (exoPlayer == null) {
                return;
            }
            long seekTo = position;
            // The target is clamped to [0, duration - 2]. With duration 10000, a request for 12000
            // seeks to 9998 and one for -50 seeks to 0. A duration of 2 or less always gives 0.
            long duration = exoPlayer.getDuration() - 2;
            if (position > duration) {
                seekTo = duration;
            }
            if (seekTo <= 0) {
                seekTo = 0;
            }
            this.player.seekTo(this.player.getCurrentWindowIndex(), seekTo);
        } catch (Throwable th) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_SEEK_TO, "Error seekTo", th, false);
        }
    }

    /**
     * Receives the player's callbacks. It maps playback states onto the state machine, schedules
     * and cancels the reset timers, and forwards errors, the first frame and size changes.
     * Callbacks not listed here do nothing.
     */
    public class ExoPlayerListener implements Player.Listener {
        /**
         * createPlayerImpl builds a new listener for each player, so each rebuilt player gets one
         * chance to start the buffering timer.
         */
        private boolean isFirstBuffer = true;

        public ExoPlayerListener() {
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(PlaybackException exoPlaybackException) {
            try {
                // Errors after completion or release are ignored.
                if (VideoPlayerImpl.this.stateMachine.getState() == PlayState.COMPLETED || VideoPlayerImpl.this.stateMachine.getState() == PlayState.RELEASE) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onPlayerError, but state is finished, playState = " + VideoPlayerImpl.this.stateMachine.getState());
                    return;
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onPlayerError, playState = " + VideoPlayerImpl.this.stateMachine.getState() + "  error = " + exoPlaybackException);
                // The cast expects an ExoPlaybackException, and any exception from here on is
                // caught below and logged.
                VideoPlayerImpl.this.handlePlayerError((ExoPlaybackException) exoPlaybackException);
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "onPlayerError, Exception = " + th);
            }
        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onIsPlayingChanged, isPlaying" + isPlaying + "  state = " + VideoPlayerImpl.this.stateMachine.getState());
                // Only the playing flag drives started or paused, whatever the buffering state.
                if (isPlaying) {
                    VideoPlayerImpl.this.stateMachine.onStarted();
                } else {
                    VideoPlayerImpl.this.stateMachine.onPaused();
                }
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "onIsPlayingChanged, Exception = " + th);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onRenderedFirstFrame, isRenderFirst = " + VideoPlayerImpl.this.isRenderFirst);
                // A frame cancels the pending render reset even when one was already shown.
                VideoPlayerImpl.this.mainHandler.removeCallbacks(VideoPlayerImpl.this.renderResetPlayer);
                // The first-frame listener is called once per instance, since isRenderFirst is
                // never cleared, not even by a reset.
                if (!VideoPlayerImpl.this.isRenderFirst && VideoPlayerImpl.this.mOnFirstFrameListener != null) {
                    VideoPlayerImpl.this.mOnFirstFrameListener.onFirstFrame(VideoPlayerImpl.this);
                }
                VideoPlayerImpl.this.isRenderFirst = true;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "onRenderedFirstFrame, Exception = " + th);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            try {
                handlePlayStateChanged(playbackState);
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "onPlaybackStateChanged, Exception = " + th);
            }
        }

        private void handlePlayStateChanged(int playbackState) {
            // Once released or completed, later state reports change nothing, so a final ENDED
            // cannot be followed by another state.
            if (VideoPlayerImpl.this.stateMachine.getState() == PlayState.RELEASE || VideoPlayerImpl.this.stateMachine.getState() == PlayState.COMPLETED) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onPlaybackStateChanged, but state is finished, playState = " + VideoPlayerImpl.this.stateMachine.getState());
                return;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onPlaybackStateChanged, state = " + playbackState);
            String stateStr = "UNKNOWN";
            if (playbackState != 1) {
                if (playbackState == 2) {
                    stateStr = "BUFFERING";
                    VideoPlayerImpl.this.stateMachine.onBuffering();
                    // Reset the player once if the first buffering takes too long.
                    if (this.isFirstBuffer && VideoPlayerImpl.this.resetRetryCount < MAX_RETRY_COUNT) {
                        this.isFirstBuffer = false;
                        VideoPlayerImpl videoPlayerImpl = VideoPlayerImpl.this;
                        // After 6000 ms the buffer reset runs unless READY arrives first and
                        // cancels it.
                        videoPlayerImpl.runOnUiThread(videoPlayerImpl.bufferResetPlayer, BUFFER_RESET_DELAY);
                    }
                } else if (playbackState == 3) {
                    VideoPlayerImpl.this.mainHandler.removeCallbacks(VideoPlayerImpl.this.bufferResetPlayer);
                    // The render timer starts only if no frame has shown and resets remain. A
                    // frame within 1000 ms cancels it.
                    if (!VideoPlayerImpl.this.isRenderFirst && VideoPlayerImpl.this.resetRetryCount < MAX_RETRY_COUNT) {
                        VideoPlayerImpl videoPlayerImpl2 = VideoPlayerImpl.this;
                        videoPlayerImpl2.runOnUiThread(videoPlayerImpl2.renderResetPlayer, RENDER_RESET_DELAY);
                    }
                    // start() posts a task rather than starting inline, and the render timer is
                    // already scheduled by then.
                    if (VideoPlayerImpl.this.resume) {
                        VideoPlayerImpl.this.start();
                    }
                    stateStr = "READY";
                } else if (playbackState == 4) {
                    if (VideoPlayerImpl.this.stateMachine.getState() == PlayState.COMPLETED) {
                        return;
                    }
                    // ENDED moves the state machine to completion, and from then on errors and
                    // state reports are dropped.
                    VideoPlayerImpl.this.stateMachine.onCompleted();
                    stateStr = "ENDED";
                }
            } else {
                stateStr = "IDLE";
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onPlaybackStateChanged, stateStr" + stateStr);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            try {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "player called onVideoSizeChanged width=" + videoSize.width + ", height=" + videoSize.height);
                // Width and height are passed on exactly as the player reports them.
                if (VideoPlayerImpl.this.mOnVideoSizeChangedListener != null) {
                    VideoPlayerImpl.this.mOnVideoSizeChangedListener.onVideoSizeChanged(VideoPlayerImpl.this, videoSize.width, videoSize.height);
                }
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "onVideoSizeChanged, Exception = " + th);
            }
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
        }

        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        }

        public void onRepeatModeChanged(int repeatMode) {
        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        }

        @Override
        @Deprecated
        public void onCues(List cues) {
        }

        @Override
        public void onCues(CueGroup cueGroup) {
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onMetadata(Metadata metadata) {
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {
        }

        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        }

        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        }

        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        }

        public void onAudioSessionIdChanged(int audioSessionId) {
        }

        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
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
    }

    /**
     * Every request for extractors from a BundledExtractorsAdapter built by the returned factory gets a new array of
     * new extractor instances.
     */
    private ProgressiveMediaExtractor.Factory getFactory() {
        return playerId -> new BundledExtractorsAdapter(() -> {
            Mp4Extractor mp4Extractor = new Mp4Extractor();
            MatroskaExtractor matroskaExtractor = new MatroskaExtractor();
            Mp3Extractor mp3Extractor = new Mp3Extractor();
            FragmentedMp4Extractor fragmentedMp4Extractor = new FragmentedMp4Extractor();
            AdtsExtractor adtsExtractor = new AdtsExtractor();
            TsExtractor tsExtractor = new TsExtractor();
            final Extractor[] extractors = {mp4Extractor, matroskaExtractor, mp3Extractor, fragmentedMp4Extractor, adtsExtractor, tsExtractor};
            return extractors;
        });
    }

    /**
     * The state machine is built with this instance and reset before any public method can read
     * its state.
     */
    public VideoPlayerImpl(Context context) {
        PlayStateMachine playStateMachine = new PlayStateMachine(this);
        this.stateMachine = playStateMachine;
        this.context = context;
        playStateMachine.reset();
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "VideoPlayerImpl instance created");
    }

    public final void runOnUiThread(Runnable action) {
        // On the main thread the task runs at once and its exceptions are logged. From any other
        // thread it is posted, and this method does not catch what it throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                action.run();
                return;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "runOnUiThread exception: " + th);
                return;
            }
        }
        this.mainHandler.post(action);
    }

    /**
     * Always posts, even on the main thread, so a reset timer never runs inside the call that
     * schedules it. A null action is ignored.
     */
    private void runOnUiThread(Runnable action, long delayMillis) {
        if (action == null) {
            return;
        }
        this.mainHandler.postDelayed(action, delayMillis);
    }

    private void runOnBackgroundThread(Runnable action) {
        // The opposite of runOnUiThread: main-thread callers go to the shared executor, while
        // other threads run the task inline and swallow its exceptions.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "run task in VIDEO_BG_EXECUTOR");
            mBackgroundExecutor.execute(action);
            return;
        }
        try {
            action.run();
        } catch (Throwable unused) {
        }
    }
}
