/*
 * Wraps a player behind IVideoPlayer so a caller can play a video URL into a SurfaceView or
 * TextureView. Public methods check input and pass work to task objects run through runOnUiThread,
 * while the public *Impl methods do the player work itself. prepare starts a download and asks a
 * background task for the local file, and prepareImpl builds the player from such a file. Player
 * callbacks arrive through the inner ExoPlayerListener, which drives PlayStateMachine, the
 * caller's listeners and two timed reset runnables. Before the first frame, a codec error, a long
 * first buffering or a missing first frame tears the player down and rebuilds it, at most
 * MAX_RETRY_COUNT times, and after a codec error the rebuild uses soft decoding.
 */
package com.vallania.sdk.video.player;

import static com.vallania.sdk.base.common.logging.VallaniaLog.SdkLogEvent.CUSTOM;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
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
import com.vallania.sdk.video.guava.FetchVideoFileTask;
import com.vallania.sdk.video.guava.SafeFileDownloadListener;
import com.vallania.sdk.video.guava.DataSource;
import com.vallania.sdk.video.guava.PrepareVideoTask;
import com.vallania.sdk.video.guava.TrackSelectionParameters;
import com.vallania.sdk.video.guava.PrepareFileCallback;
import com.vallania.sdk.video.guava.StartPlayerTask;
import com.vallania.sdk.video.guava.MediaSource;
import com.vallania.sdk.video.guava.PausePlayerTask;
import com.vallania.sdk.video.guava.DefaultLoadErrorHandlingPolicy;
import com.vallania.sdk.video.guava.Mp3Extractor;
import com.vallania.sdk.video.guava.ReleasePlayerTask;
import com.vallania.sdk.video.guava.ProgressHandler;
import com.vallania.sdk.video.guava.BufferResetTask;
import com.vallania.sdk.video.guava.DefaultDataSourceFactory;
import com.vallania.sdk.video.guava.Mp4Extractor;
import com.vallania.sdk.video.guava.RenderResetTask;
import com.vallania.sdk.video.guava.VideoFileCallback;
import com.vallania.sdk.video.guava.ProgressiveMediaExtractor;
import com.vallania.sdk.video.guava.ShuffleOrder;
import com.vallania.sdk.video.guava.Util;
import com.vallania.sdk.video.guava.VideoSize;
import com.vallania.sdk.video.guava.DefaultLoadControl;
import com.vallania.sdk.video.guava.DrmSessionManager;
import com.vallania.sdk.video.guava.TsExtractor;
import com.vallania.sdk.video.guava.Metadata;
import com.vallania.sdk.video.guava.ProgressiveMediaSource;
import com.vallania.sdk.video.guava.BundledExtractorsAdapter;
import com.vallania.sdk.video.guava.MatroskaExtractor;
import com.vallania.sdk.video.guava.DefaultDrmSessionManagerProvider;
import com.vallania.sdk.video.guava.AdtsExtractor;
import com.vallania.sdk.video.guava.ResetPlayerTask;
import com.vallania.sdk.video.guava.FragmentedMp4Extractor;
import com.vallania.sdk.video.guava.SetVolumeTask;
import com.vallania.sdk.video.guava.CueGroup;
import com.vallania.sdk.video.guava.Extractor;
import com.vallania.sdk.video.guava.SeekTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPlayerImpl implements IVideoPlayer {
    private static final String TAG = "VideoPlayerManager";
    /**
     * Caps how many times resetPlayer may rebuild the player for this instance. resetRetryCount is
     * only ever incremented in this class, so with 2 the third trigger is ignored.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Time in ms after a READY callback that renderResetPlayer waits for onRenderedFirstFrame
     * before rebuilding. onRenderedFirstFrame removes it when a frame arrives.
     */
    private static final long RENDER_RESET_DELAY = 1000L;
    /**
     * Time in ms after the first BUFFERING of a player before bufferResetPlayer rebuilds it. A
     * READY callback removes it first if it arrives in time.
     */
    private static final long BUFFER_RESET_DELAY = 6000L;
    protected static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Tick period in ms for MSG_UPDATE_PROGRESS, the message ProgressHandler handles to drive
     * updatePlayingProgress.
     */
    protected static final int MSG_UPDATE_PROGRESS_INTERVAL = 100;
    public final Context context;
    private SimpleExoPlayer player;
    /**
     * Lifecycle states read by nearly every method here, such as IDLE, FAILED, RELEASE and
     * COMPLETED. It is reset in the constructor and again in resetPlayer.
     */
    public final PlayStateMachine stateMachine = new PlayStateMachine(this);
    // 是否创建ExoPlayer实例的标志，用来防止ExoPlayer实例多次被创建
    private boolean isCreatePlayer = false;
    /**
     * Caller's wish to play: start sets it and pause clears it. When the player reaches READY with
     * it set, start() is called again, so a start issued before the player is ready still takes
     * effect.
     */
    public boolean resume;
    /**
     * Last position reported to the progress listener. A tick with the same position reports
     * nothing. It starts at 0.
     */
    private long lastPosition;
    /**
     * Listener of the current player. createPlayerImpl makes a new one with each player, so its
     * first-buffer flag starts fresh after a reset.
     */
    private ExoPlayerListener playerListener;
    public String mVideoUrl;
    private DataSource.Factory dataSourceFactory;
    public View view;
    // 首次画面渲染后置为true，用来表示已经播放出画面
    private boolean isRenderFirst = false;
    // player重置的次数，reset后自增，达到临界值停止
    private int resetRetryCount = 0;
    // 给player设置视频解码模式，重新创建player时生效
    private boolean isSoftDecode = false;
    /**
     * Remembered volume, reapplied by createPlayerImpl to each new player. It starts at 0, so a
     * player built before any setVolume call plays muted.
     */
    private float mVolume = 0;

    private IVideoPlayer.OnPlayerStateChangeListener mOnStateChangeListener;
    private IVideoPlayer.OnErrorListener mOnErrorListener;
    private IVideoPlayer.OnFirstFrameListener mOnFirstFrameListener;
    private IVideoPlayer.OnProgressListener mOnProgressListener;
    private IVideoPlayer.OnBufferingListener mOnBufferingListener;
    private IVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    /**
     * A single worker thread, so background tasks such as FetchVideoFileTask run one at a time in
     * the order they are submitted.
     */
    private ExecutorService mBackgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so progress callbacks reach the listener on the main thread.
     */
    protected final Handler videoProgressHandler = new ProgressHandler(this, Looper.getMainLooper());


    /**
     * 缓冲超过6秒，reset播放器
     */
    final Runnable bufferResetPlayer = new BufferResetTask(this);

    /**
     * 渲染非首帧：超过一定时间未响应onRenderedFirstFrame，reset播放器
     */
    final Runnable renderResetPlayer = new RenderResetTask(this);

    /**
     * Main-thread handler for posted tasks and for the two delayed reset runnables. release
     * removes those runnables from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Checks the arguments, stores the URL and view, and starts loading only from IDLE.
     * Exceptions, including the IllegalArgumentException for a wrong view type or an empty URL,
     * are not thrown to the caller. They are reported through catchHandle as
     * ERROR_PLAYER_EXTRA_CRASH_PREPARE.
     */
    public void prepare(String videoUrl, View view) {
        try {
            if (view instanceof SurfaceView || view instanceof TextureView) {
            } else {
                throw new IllegalArgumentException("Parameter must be either SurfaceView or TextureView");
            }

            if (TextUtils.isEmpty(videoUrl)) {
                throw new IllegalArgumentException("Video Url is not empty!");
            }
            VallaniaLog.log(CUSTOM, "prepare player, state = " + stateMachine.getState() + "   videoUrl = " + videoUrl);
            // The URL and view are stored before the state check below, so a repeated call still
            // replaces these fields even though it then returns early.
            this.mVideoUrl = videoUrl;
            this.view = view;

            // 重复调用prepare直接返回, 防止解绑之前的View:surface
            if ((stateMachine.getState() != PlayState.IDLE)) {
                return;
            }

            //下载视频文件
            continueDownloadVideo(videoUrl);
            //获取可用的视频文件
            obtainVideoFile(videoUrl, new PrepareFileCallback(this));
        } catch (Exception e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PREPARE, "Error prepareVideo", e);
        }
    }

    /**
     * resume is set even when the state rejects the call, so a start issued in IDLE takes effect
     * later when the READY callback sees resume. In IDLE, FAILED or RELEASE nothing else happens.
     * Otherwise StartPlayerTask is run at once or posted, depending on the calling thread.
     */
    public void start() {
        try {
            VallaniaLog.log(CUSTOM, "start player, playState = " + stateMachine.getState());
            resume = true;
            if ((stateMachine.getState() == PlayState.IDLE ||
                    stateMachine.getState() == PlayState.FAILED) ||
                    stateMachine.getState() == PlayState.RELEASE) {
                VallaniaLog.log(CUSTOM, "start player, but player state error");
            } else {
                runOnUiThread(new StartPlayerTask(this));
            }
        } catch (Exception e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_START, "Error resumeVideo", e);
        }
    }

    /**
     * Clearing resume keeps a later READY callback from restarting playback.
     */
    public void pause() {
        resume = false;
        runOnUiThread(new PausePlayerTask(this));
    }

    /**
     * Cancels pending progress ticks and both reset runnables even when the player is already
     * released. It then returns early in RELEASE, so teardown is not repeated.
     */
    public void release() {
        VallaniaLog.log(CUSTOM, "release player, playState = " + stateMachine.getState());
        try {
            videoProgressHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacks(bufferResetPlayer);
            mainHandler.removeCallbacks(renderResetPlayer);
        } catch (Exception e) {

        }
        if (stateMachine.getState() == PlayState.RELEASE) {
            return;
        }
        // On the main thread runOnUiThread runs the task before returning. From other threads it
        // is only posted.
        runOnUiThread(new ReleasePlayerTask(this));
    }

    /**
     * Runs SetVolumeTask through runOnUiThread, so the volume is applied at once on the main
     * thread and later from other threads.
     */
    public void setVolume(float volume) {
        runOnUiThread(new SetVolumeTask(this, volume));
    }

    public void seekTo(long positionMs) {
        runOnUiThread(new SeekTask(this, positionMs));
    }

    /**
     * Returns -1 when there is no player or the call throws. Otherwise it returns the player's
     * duration.
     */
    @Override
    public long getDuration() {
        try {
            // Reads the field once into a local, so the null check and the call below use the same
            // instance.
            SimpleExoPlayer player = this.player;
            if (player == null) {
                return -1;
            } else {
                return player.getDuration();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True only when all three tests pass: READY, playWhenReady set and no suppression. startImpl
     * uses the same test to decide whether to set playWhenReady.
     */
    @Override
    public boolean isPlaying() {
        try {
            SimpleExoPlayer player = this.player;
            if (player == null) {
                return false;
            }
            // 3: STATE_READY
            if (player.getPlaybackState() != 3) {
                return false;
            }
            if (!player.getPlayWhenReady()) {
                return false;
            }
            // 0: 无播放抑制
            if (player.getPlaybackSuppressionReason() != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 when there is no player or the call throws. updatePlayingProgress relies on these
     * -1 values.
     */
    @Override
    public long getCurrentPosition() {
        try {
            SimpleExoPlayer player = this.player;
            if (player == null) {
                return -1;
            } else {
                return player.getCurrentPosition();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The state-change listener is held by the state machine, not by a field in this class.
     */
    @Override
    public void setOnPlayerStateChangeListener(IVideoPlayer.OnPlayerStateChangeListener stateChangeListener) {
        stateMachine.setOnStateChangeListener(stateChangeListener);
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

    /**
     * Only writes a log line when the object is collected. It releases nothing.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        VallaniaLog.log(CUSTOM, "player finalize");
    }

    /**
     * Resets the state machine before any other call. prepare proceeds only when the state machine
     * then reports IDLE.
     */
    public VideoPlayerImpl(Context context) {
        this.context = context;
        stateMachine.reset();
        VallaniaLog.log(CUSTOM, "VideoPlayerImpl instance created");
    }


    /**
     * 根据视频地址获取缓存视频文件的file（缓存中的视频）
     *
     * @param videoUrl 视频地址
     * @param listener 回调
     */
    private void obtainVideoFile(String videoUrl, VideoFileCallback listener) {
        VallaniaLog.log(CUSTOM, " play video url = " + videoUrl);
        if (TextUtils.isEmpty(videoUrl)) {
            if (listener != null) {
                // In this branch the listener is cast to PrepareFileCallback, so any other
                // VideoFileCallback fails with ClassCastException. A null file is then handed to
                // PrepareVideoTask.
                PrepareFileCallback callback = (PrepareFileCallback) listener;
                callback.videoPlayer.runOnUiThread(new PrepareVideoTask(callback, null));
            }
            return;
        }
        // Called from the main thread, the fetch runs on the background executor. From any other
        // thread it runs inline.
        runOnBackgroundThread(new FetchVideoFileTask(this, videoUrl, listener));
    }

    /**
     * Starts an asynchronous download of the URL. Any exception is swallowed, so prepare still
     * goes on to the file lookup.
     */
    private void continueDownloadVideo(String videoUrl) {
        try {
            if (TextUtils.isEmpty(videoUrl)) {
                return;
            }
            // The buffering listener is captured at this moment, so a listener set after prepare
            // does not reach this download.
            IVideoPlayer.OnBufferingListener mbufferingListener = mOnBufferingListener;
            FileDownloadManager.downloadFileAsyncWithWeak(videoUrl, new SafeFileDownloadListener(this, mbufferingListener));
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Builds the player and loads videoFile into it once. isCreatePlayer blocks repeat calls until
     * resetPlayer clears it. A null file throws, and prepareImpl reports that as a prepare error.
     * The flag is set only at the very end, so a throw partway through leaves it false.
     */
    private void createPlayerImpl(File videoFile) {
        if (isCreatePlayer) return;
        if (videoFile == null) throw new IllegalArgumentException("video file is invalid");

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // 允许解码器回退
        renderersFactory.enableDecoderFallback = true;
        // isSoftDecode is set only by handlePlayerError on a codec error, so only a player built
        // after such an error gets this mode.
        if (isSoftDecode) {
            renderersFactory.extensionRendererMode = 2;//use softdecode
        }
        //创建player
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory);
        DefaultLoadControl bandwidthMeter = new DefaultLoadControl();
        builder.setLoadControl(new LoadControlSupplier(bandwidthMeter));
        // Marks the builder as used so it yields exactly one player. Building again from the same
        // builder would throw IllegalStateException.
        if (!builder.buildCalled) {
            builder.buildCalled = true;
            player = new SimpleExoPlayer(builder);
        } else {
            throw new IllegalStateException();
        }
        playerListener = new ExoPlayerListener();
        // Waits until the player's construction has finished before reaching into player.player.
        // The same wait comes before each such access below.
        player.constructorFinished.block();
        player.player.listeners.add(playerListener);

        //create MediaSource
        String userAgent = "?";
        try {
            String packageName = context.getPackageName();
            userAgent = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        // The format is "vallania/<versionName> (Linux;Android <release>) ExoPlayerLib/…".
        // versionName 1.2 on release 13 gives "vallania/1.2 (Linux;Android 13) ExoPlayerLib/…". If
        // the package lookup fails, versionName stays "?".
        userAgent = "vallania/" + userAgent
                + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/2.19.1";
        dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        ProgressiveMediaExtractor.Factory extractorsFactory = getFactory(); // MP4等格式的extractor
        Uri uri = Uri.fromFile(videoFile);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.uri = uri;
        MediaItem mediaItem = mediaItemBuilder.build();
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
        DrmSessionManager drmSessionManager;
        // A DRM manager is built only when the media item carries a DRM configuration and SDK_INT
        // is at least 18. Otherwise DRM is marked unsupported.
        MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        if (drmConfiguration != null && Util.SDK_INT >= 18) {
            drmSessionManager = DefaultDrmSessionManagerProvider.createManager(drmConfiguration);
            Objects.requireNonNull(drmSessionManager);
        } else {
            drmSessionManager = DrmSessionManager.DRM_UNSUPPORTED;
        }
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory, drmSessionManager, loadErrorHandlingPolicy);

        //开始加载视频：替换player中已有的MediaSource
        player.constructorFinished.block();
        // From here the player's media list is replaced inline with the single progressive source,
        // and a new playback info is built for it.
        ExoPlayerImpl exoPlayer = player.player;
        exoPlayer.verifyApplicationThread();
        List mediaSources = Collections.singletonList(mediaSource);
        exoPlayer.verifyApplicationThread();
        exoPlayer.verifyApplicationThread();
        int currentWindowIndex = -1;
        PlaybackInfo currentPlaybackInfo = exoPlayer.playbackInfo;
        if (!currentPlaybackInfo.timeline.isEmpty()) {
            currentPlaybackInfo.timeline.getPeriodByUid(currentPlaybackInfo.periodId.periodUid, exoPlayer.period);
        }
        exoPlayer.verifyApplicationThread();
        exoPlayer.getCurrentPositionUsInternal(exoPlayer.playbackInfo);
        exoPlayer.pendingOperationAcks++;
        // Removes every existing holder, from last to first, then rebuilds the shuffle order
        // without their indices.
        if (!exoPlayer.mediaSourceHolderSnapshots.isEmpty()) {
            // 移除已有的MediaSource并同步更新shuffleOrder
            int removeCount = exoPlayer.mediaSourceHolderSnapshots.size();
            for (int i = removeCount - 1; i >= 0; i--) {
                exoPlayer.mediaSourceHolderSnapshots.remove(i);
            }
            ShuffleOrder.DefaultShuffleOrder oldShuffleOrder = exoPlayer.shuffleOrder;
            int[] newShuffled = new int[oldShuffleOrder.shuffled.length - removeCount];
            int removedCount = 0;
            // Drops indices below removeCount and shifts the others down. For example, old
            // [3,0,2,1] with removeCount 2 gives [1,0], and negative entries are copied unchanged.
            // The new array size needs the old order to hold at least removeCount entries.
            for (int i = 0; i < oldShuffleOrder.shuffled.length; i++) {
                int index = oldShuffleOrder.shuffled[i];
                if (index >= 0 && index < removeCount) {
                    removedCount++;
                } else {
                    newShuffled[i - removedCount] = index >= 0 ? index - removeCount : index;
                }
            }
            // Seeds the new order's Random from the next value of the old one.
            exoPlayer.shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(newShuffled, new Random(oldShuffleOrder.random.nextLong()));
        }
        ArrayList holders = new ArrayList<>();
        // Each source gets a holder, and a snapshot of its uid and timeline is inserted at the
        // front positions in order.
        for (int i = 0; i < mediaSources.size(); i++) {
            MediaSourceHolder holder = new MediaSourceHolder((MediaSource) mediaSources.get(i), exoPlayer.useLazyPreparation);
            holders.add(holder);
            exoPlayer.mediaSourceHolderSnapshots.add(i, new ExoPlayerImpl.MediaSourceHolderSnapshot(holder.uid, holder.mediaSource.timeline));
        }
        exoPlayer.shuffleOrder = exoPlayer.shuffleOrder.cloneAndInsert(holders.size());
        PlaylistTimeline timeline = new PlaylistTimeline(exoPlayer.mediaSourceHolderSnapshots, exoPlayer.shuffleOrder);
        if (!timeline.isEmpty() && currentWindowIndex >= timeline.windowCount) {
            throw new IllegalSeekPositionException();
        }
        // First window index with shuffle mode off, since the argument is false.
        int startWindowIndex = timeline.getFirstWindowIndex(false);
        // 未指定起始位置
        long startPositionMs = -9223372036854775807L;
        // Builds the masked playback info from the current one, the new timeline and the position
        // derived for startWindowIndex with no start position set.
        PlaybackInfo newPlaybackInfo = exoPlayer.maskTimelineAndPosition(exoPlayer.playbackInfo, timeline, exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(timeline, startWindowIndex, startPositionMs));
        int playbackState = newPlaybackInfo.playbackState;
        // Uses the numbering the listener labels below (1 idle, 2 buffering, 4 ended). A non-idle
        // state becomes buffering when the start window exists in a non-empty timeline, and ended
        // otherwise. An idle state, or a start index of -1, leaves the state unchanged.
        if (startWindowIndex != -1 && playbackState != 1) {
            if (!timeline.isEmpty() && startWindowIndex < timeline.windowCount) {
                playbackState = 2;
            } else {
                playbackState = 4;
            }
        }
        newPlaybackInfo = newPlaybackInfo.copyWithPlaybackState(playbackState);
        // Sends the holders, shuffle order, start window and start position to the internal
        // player's handler. The position is converted from ms to µs.
        exoPlayer.internalPlayer.handler.obtainMessage(17, new ExoPlayerImplInternal.MediaSourceListUpdateMessage(holders, exoPlayer.shuffleOrder, startWindowIndex, Util.msToUs(startPositionMs))).sendToTarget();
        // A position discontinuity is flagged only when the period uid changes and the old
        // timeline was not empty.
        boolean positionDiscontinuity = !exoPlayer.playbackInfo.periodId.periodUid.equals(newPlaybackInfo.periodId.periodUid) && !exoPlayer.playbackInfo.timeline.isEmpty();
        exoPlayer.updatePlaybackInfo(newPlaybackInfo, 0, 1, positionDiscontinuity, 4, exoPlayer.getCurrentPositionUsInternal(newPlaybackInfo), -1);

        // Reapplies the remembered volume to the new player.
        setVolume(mVolume);
        isCreatePlayer = true;
        VallaniaLog.log(CUSTOM, "ExoPlayer created");
    }

    /**
     * Builds the player if needed, attaches the stored view and prepares the player paused. The
     * RELEASE check keeps a call that arrives after release from building a player. Any Throwable
     * is reported as a prepare crash.
     */
    public final void prepareImpl(File videoFile) {
        try {
            if (stateMachine.getState() == PlayState.RELEASE) return;
            createPlayerImpl(videoFile);
            // A SurfaceView is set through the wrapper. A TextureView is set on the inner player
            // after waiting for its construction.
            if (view instanceof SurfaceView) player.setVideoSurfaceView((SurfaceView) view);
            if (view instanceof TextureView) {
                player.constructorFinished.block();
                player.player.setVideoTextureView((TextureView) view);
            }

            VallaniaLog.log(CUSTOM, "prepare call exo player prepare");
            // The state machine enters its prepare step before prepare() is called, so any state
            // callback that prepare() triggers sees it already updated.
            stateMachine.onPrepare();
            // Playback stays paused after preparing. It begins only when startImpl sets
            // playWhenReady, which the READY callback reaches through start() when resume is set.
            player.setPlayWhenReady(false);
            player.prepare();
            VallaniaLog.log(CUSTOM, "prepare call exo player prepare success");
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PREPARE, "Error prepareVideo", e);
        }
    }

    /**
     * In COMPLETED it does not replay. It seeks to 2 ms before the end and returns, so a 10000 ms
     * video seeks to 9998 and a duration of 2 ms or less does nothing. Otherwise it sets
     * playWhenReady if not already playing and restarts the progress ticks.
     */
    public final void startImpl() {
        try {
            if (stateMachine.getState() == PlayState.COMPLETED) {
                VallaniaLog.log(CUSTOM, "start player, but player completed,  seek to end");
                try {
                    long duration = player.getDuration();
                    if (duration <= 2L) {
                        return;
                    }
                    player.seekTo(player.getCurrentWindowIndex(), duration - 2);
                } catch (Throwable e) {
                    //ignore
                }
                return;
            }
            // 3: STATE_READY, 0: 无播放抑制
            boolean playing = player != null && player.getPlaybackState() == 3 && player.getPlayWhenReady() && player.getPlaybackSuppressionReason() == 0;
            if (player != null && !playing) {
                player.setPlayWhenReady(true);
            }
            // Removes any pending tick before scheduling a new one, so repeated starts do not
            // stack ticks.
            videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            videoProgressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, MSG_UPDATE_PROGRESS_INTERVAL);
            VallaniaLog.log(CUSTOM, "start player, started");
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_START, "Error resumeVideo", e);
        }
    }

    /**
     * Stops progress ticks first, then clears playWhenReady only if it is set. A failure is
     * reported to the error listener as a pause crash.
     */
    public final void pauseImpl() {
        VallaniaLog.log(CUSTOM, "pause player, playState = " + stateMachine.getState());
        try {
            videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            if (player != null && player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                VallaniaLog.log(CUSTOM, "pause player, paused");
            }
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PAUSE, "Error pauseVideo", e);
        }
    }

    /**
     * Removes the listener first so no callbacks arrive during teardown. If that removal throws,
     * the method returns without releasing and without notifying the error listener. Each later
     * step is wrapped on its own so that one failure does not skip the rest. With a player,
     * onRelease runs only if the final release call succeeds; without one, at once.
     */
    public final void releaseImpl() {
        try {
            if (player == null) {
                stateMachine.onRelease();
                return;
            }
            if (playerListener != null) {
                player.removeListener(playerListener);
            }
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_RELEASE, "Error releasePlayer", e, false);
            return;
        }
        try {
            player.setPlayWhenReady(false);
        } catch (Throwable e) {
            //ignore
        }

        try {
            player.stop();
        } catch (Throwable e) {
            //ignore
        }

        try {
            // 清除视频输出的surface
            player.constructorFinished.block();
            // Detaches the video output surface and reports a 0x0 surface size before the player
            // is released.
            ExoPlayerImpl exoPlayer = player.player;
            exoPlayer.verifyApplicationThread();
            exoPlayer.removeSurfaceCallbacks();
            exoPlayer.setVideoOutputInternal((Surface) null);
            exoPlayer.maybeNotifySurfaceSizeChanged(0, 0);
            player.constructorFinished.block();
            exoPlayer = player.player;
            exoPlayer.verifyApplicationThread();
            exoPlayer.removeSurfaceCallbacks();
            exoPlayer.setVideoOutputInternal((Surface) null);
            exoPlayer.maybeNotifySurfaceSizeChanged(0, 0);
        } catch (Throwable e) {
            //ignore
        }
        try {
            player.constructorFinished.block();
            // onRelease follows only a successful release. If release throws, the state is left as
            // it was and only a log line is written, since callbackError is false.
            player.player.release();
            stateMachine.onRelease();
            VallaniaLog.log(CUSTOM, "release player, released, playState = " + stateMachine.getState());
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_RELEASE, "Error releasePlayer", e, false);
        }
    }

    /**
     * Type 1 comes with a render cause, 0 with an IOException cause and 2 with a RuntimeException
     * cause. The casts below rely on that pairing. A codec exception during rendering switches to
     * soft decoding and resets instead of reporting. After the first frame, or once retries are
     * used up, it is reported like any other error.
     */
    private void handlePlayerError(ExoPlaybackException error) {
        String errorMsg = error.getMessage();
        int errorCode = error.errorCode;
        int type = error.type;
        VallaniaLog.log(CUSTOM, "player error, type = " + type + "   errorCode = " + errorCode + "   errorMsg = " + errorMsg);
        switch (error.type) {
            case 1: // 渲染错误
                Exception renderException = (Exception) error.getCause();
                VallaniaLog.log(CUSTOM,
                        "player error, Render error :"
                                + renderException.getMessage()
                                + "  renderException = " + renderException);
                if (renderException instanceof MediaCodec.CodecException
                        && !isRenderFirst && resetRetryCount < MAX_RETRY_COUNT) {
                    VallaniaLog.log(CUSTOM, "player error, use softdecode, reset player");
                    // Set before resetPlayer so the next player built by createPlayerImpl uses
                    // extension renderer mode 2. The return then skips the error report.
                    isSoftDecode = true;
                    resetPlayer();
                    return;
                }
                break;
            case 0: // 数据源错误
                IOException sourceException = (IOException) error.getCause();
                // Builds the reported message by cause. A 404 response gives "HTTP_ERROR Status
                // code: 404", and other HTTP failures give "HTTP_ERROR " followed by their own
                // message.
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) sourceException;
                        errorMsg = "HTTP_ERROR Status code: " + httpError.responseCode;
                    } else {
                        errorMsg = "HTTP_ERROR " + sourceException.getMessage();
                    }
                } else if (sourceException instanceof FileNotFoundException) {
                    // Appended directly to the original message, with no separator between them.
                    errorMsg = errorMsg + "FILE_NOT_FOUND";
                } else {
                    errorMsg = errorMsg + sourceException.getMessage();
                }
                VallaniaLog.log(CUSTOM,
                        "player error, Source error: "
                                + errorMsg
                                + "  sourceException = " + sourceException);
                break;
            case 2: // 未预期错误
                RuntimeException unexpectedException = (RuntimeException) error.getCause();
                VallaniaLog.log(CUSTOM,
                        "player error, Unexpected error: "
                                + unexpectedException.getMessage()
                                + "   unexpectedException = " + unexpectedException);
                break;
            // Any other type is only logged here and is then reported with its original message.
            default:
                VallaniaLog.log(CUSTOM,
                        "player error, Remote error: " + error.getMessage() +
                                "   error = " + error);
                break;
        }

        // Every path except the soft-decode reset reaches this report with the player's own type.
        // callbackPlayerError may still replace that type before the first frame.
        callbackPlayerError(type, errorCode, errorMsg);
    }

    /**
     * Shorthand that always notifies the error listener.
     */
    private void catchHandle(int extra, String message, Throwable e) {
        catchHandle(extra, message, e, true);
    }

    /**
     * In COMPLETED nothing is logged or reported. With callbackError false only the log line is
     * written. Otherwise the exception's message is appended after a colon, so "Error pauseVideo"
     * with message "boom" becomes "Error pauseVideo:boom". It is then reported with type
     * ERROR_TYPE_PLAYER_CRASH and extra as the error code.
     */
    private void catchHandle(int extra, String message, Throwable e, boolean callbackError) {
        if (stateMachine.getState() == PlayState.COMPLETED) {
            return;
        }

        VallaniaLog.log(CUSTOM, "player error, Catch error: extraCode = " + extra + "   message = " + message + "   e = " + e);
        if (!callbackError) {
            return;
        }
        try {
            if (e != null) {
                message = message + ":" + e.getMessage();
            }
            callbackPlayerError(Const.ERROR_TYPE_PLAYER_CRASH, extra, message);
        } catch (Exception e1) {
            VallaniaLog.log(CUSTOM, "catchHandle, Exception = " + e1);
        }
    }

    /**
     * Errors after completion are dropped. The state machine is marked failed before the listener
     * runs. The listener is read once into a local, and any exception, including one thrown by the
     * listener, is only logged.
     */
    private void callbackPlayerError(int type, int errorCode, String errorMsg) {
        try {
            if (stateMachine.getState() == PlayState.COMPLETED) {
                return;
            }

            VallaniaLog.log(CUSTOM, "player error, type = " + type + "   errorCode = " + errorCode + "   errorMsg = " + errorMsg);
            if (!isRenderFirst) {
                //未首帧渲染前的所有错误，统一归类为ERROR_NORMAL_NOT_PLAY
                type = Const.ERROR_TYPE_FIRST_FRAME;
            }
            stateMachine.onFailed();
            final IVideoPlayer.OnErrorListener errorListener = mOnErrorListener;
            if (errorListener != null) {
                errorListener.onError(this, type, errorCode, errorMsg);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "callbackPlayerError, Exception = " + e);
        }
    }

    /**
     * Receives callbacks from the current player. Only playing changes, playback-state changes,
     * errors, the first frame and video size do any work; the other handlers are empty. Each
     * working handler logs its own exceptions instead of letting them reach the player.
     */
    public class ExoPlayerListener implements Player.Listener {
        /**
         * Held per listener instance, so each newly built player arms the buffer reset on its
         * first BUFFERING.
         */
        private boolean isFirstBuffer = true;

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        }

        /**
         * A change to playing maps to onStarted, and a change to not playing maps to onPaused.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            try {
                VallaniaLog.log(CUSTOM, "player called onIsPlayingChanged, isPlaying" + isPlaying + "  state = " + stateMachine.getState());
                if (isPlaying) {
                    stateMachine.onStarted();
                } else {
                    stateMachine.onPaused();
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "onIsPlayingChanged, Exception = " + e);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            try {
                handlePlayStateChanged(playbackState);
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "onPlaybackStateChanged, Exception = " + e);
            }
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        public void onRepeatModeChanged(int repeatMode) {
        }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        /**
         * Errors after completion or release are ignored. The cast expects an
         * ExoPlaybackException; any other subtype throws ClassCastException, which the catch only
         * logs.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            try {
                if (stateMachine.getState() == PlayState.COMPLETED || stateMachine.getState() == PlayState.RELEASE) {
                    VallaniaLog.log(CUSTOM, "player called onPlayerError, but state is finished, playState = " + stateMachine.getState());
                    return;
                }

                VallaniaLog.log(CUSTOM, "player called onPlayerError, playState = " + stateMachine.getState() + "  error = " + error);
                handlePlayerError((ExoPlaybackException) error);
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "onPlayerError, Exception = " + e);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onEvents(Player player, Player.Events events) {

        }

        @Override
        public void onTracksChanged(Tracks trackGroups) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            //ignore
        }

        /**
         * Cancels the pending render reset on every call and notifies the first-frame listener
         * only the first time. It then sets isRenderFirst, which nothing in this class clears, so
         * pre-first-frame resets and the ERROR_TYPE_FIRST_FRAME mapping stop for this instance.
         */
        @Override
        public void onRenderedFirstFrame() {
            try {
                VallaniaLog.log(CUSTOM, "player called onRenderedFirstFrame, isRenderFirst = " + isRenderFirst);
                mainHandler.removeCallbacks(renderResetPlayer);
                if (!isRenderFirst) {
                    IVideoPlayer.OnFirstFrameListener listener = mOnFirstFrameListener;
                    if (listener != null) {
                        listener.onFirstFrame(VideoPlayerImpl.this);
                    }
                }
                isRenderFirst = true;
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "onRenderedFirstFrame, Exception = " + e);
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        }

        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        }

        /**
         * Passes width and height on unchanged.
         */
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            try {
                VallaniaLog.log(CUSTOM, "player called onVideoSizeChanged width=" + videoSize.width + ", height=" + videoSize.height);
                IVideoPlayer.OnVideoSizeChangedListener listener = mOnVideoSizeChangedListener;
                if (listener != null) {
                    listener.onVideoSizeChanged(VideoPlayerImpl.this, videoSize.width, videoSize.height);
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "onVideoSizeChanged, Exception = " + e);
            }
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
        }

        @Override
        public void onMetadata(Metadata metadata) {

        }

        @Override
        @Deprecated
        public void onCues(final List cues) {
        }

        @Override
        public void onCues(CueGroup cueGroup) {
        }

        public void onAudioSessionIdChanged(int audioSessionId) {
        }

        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        }

        @Override
        public void onVolumeChanged(float volume) {
        }

        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        }

        public void onDeviceVolumeChanged(int volume, boolean muted) {
        }

        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {

        }

        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {

        }

        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {

        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {

        }

        /**
         * Ignores changes after release or completion. Otherwise it maps the numeric state to a
         * log label and drives the state machine and the two reset timers.
         */
        private void handlePlayStateChanged(int playbackState) {
            if (stateMachine.getState() == PlayState.RELEASE ||
                    stateMachine.getState() == PlayState.COMPLETED) {
                VallaniaLog.log(CUSTOM, "player called onPlaybackStateChanged, but state is finished, playState = " + stateMachine.getState());
                return;
            }

            VallaniaLog.log(CUSTOM, "player called onPlaybackStateChanged, state = " + playbackState);
            String stateStr;
            switch (playbackState) {
                case 1: // STATE_IDLE
                    stateStr = "IDLE";
                    break;
                case 2: // STATE_BUFFERING
                    stateStr = "BUFFERING";
                    stateMachine.onBuffering();
                    // Only the first BUFFERING seen by this listener arms the timer, and only
                    // while retries remain. Later rebuffering does not arm it.
                    if (isFirstBuffer && resetRetryCount < MAX_RETRY_COUNT) {
                        isFirstBuffer = false;
                        /*
                         * 首次缓冲超过6秒仍未结束，reset player重新加载
                         */
                        runOnUiThread(bufferResetPlayer, BUFFER_RESET_DELAY);
                    }
                    break;
                case 3: // STATE_READY
                    stateStr = "READY";
                    // Removed on every READY, so if READY arrives within 6000 ms of the first
                    // buffering, the buffer reset never runs.
                    mainHandler.removeCallbacks(bufferResetPlayer);
                    /*
                     * 进入READY后若一定时间内仍未回调onRenderedFirstFrame，reset player
                     */
                    if (!isRenderFirst && resetRetryCount < MAX_RETRY_COUNT) {
                        // Armed on each READY until the first frame appears. A frame within 1000
                        // ms cancels it in onRenderedFirstFrame.
                        runOnUiThread(renderResetPlayer, RENDER_RESET_DELAY);
                    }
                    if (resume) {
                        start();
                    }
                    break;
                case 4: // STATE_ENDED
                    stateStr = "ENDED";
                    final PlayState playState = stateMachine.getState();
                    if (playState == PlayState.COMPLETED) {
                        return;
                    }
                    stateMachine.onCompleted();
                    break;
                default:
                    stateStr = "UNKNOWN";
                    break;
            }
            VallaniaLog.log(CUSTOM, "player called onPlaybackStateChanged, stateStr" + stateStr);
        }

    }

    /**
     * Runs on each progress tick. It stops further ticks once the position reaches the duration,
     * skips a position equal to the last one reported, clamps past-end positions and then reports.
     * With duration 8000 and position 8010, the tick is removed and 8000 of 8000 is reported.
     * Without a player both getters return -1, so the first test removes the tick.
     */
    public final void updatePlayingProgress() {
        String TAG = "updatePlayingProgress：";
        try {
            long currentPosition = getCurrentPosition();
            long duration = getDuration();
            if (currentPosition >= duration) {
                videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }

            if (lastPosition == currentPosition) {
                return;
            }
            if (currentPosition > duration) {
                currentPosition = duration;
            }
            lastPosition = currentPosition;
            IVideoPlayer.OnProgressListener listener = mOnProgressListener;
            if (listener != null) {
                listener.onProgressChanged(this, currentPosition, duration);
            }
            VallaniaLog.log(CUSTOM, TAG + "" + currentPosition + "ms / " + duration + "ms");
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_PROGRESS, "Error updatePlayingProgress", e);
        }
    }

    /**
     * reset player
     * <pre>
     * 仅在首帧渲染前且未释放时重置，最多重试MAX_RETRY_COUNT次
     * </pre>
     */
    public final void resetPlayer() {
        if (resetRetryCount >= MAX_RETRY_COUNT) {
            //超过限制次数不再重置
            return;
        }
        try {
            if (!isRenderFirst
                    && stateMachine.getState() != PlayState.RELEASE) {
                VallaniaLog.log(CUSTOM, " resetPlayer retryCount=" + resetRetryCount);
                // The attempt is counted before teardown, so a failure in the steps below still
                // uses up a retry.
                resetRetryCount++;
                // release() cancels pending reset timers and ticks, then runs or posts
                // ReleasePlayerTask. On the main thread that teardown finishes before the state
                // machine is reset below; from other threads the reset happens first.
                release();
                stateMachine.reset();
                // Lets createPlayerImpl build a fresh player instead of returning at its first
                // check.
                isCreatePlayer = false;
                runOnUiThread(new ResetPlayerTask(this));
            } else {
                //1、render rendered but trigger to onError
                //2、release
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "resetPlayer：" + e);
        }
    }

    /**
     * Stores the volume even when there is no player, so createPlayerImpl applies it later. A
     * failure is only logged.
     */
    public final void setVolumeImpl(float volume) {
        try {
            this.mVolume = volume;
            VallaniaLog.log(CUSTOM, "setVolume, volume = " + volume);
            SimpleExoPlayer player = this.player;
            if (player != null) {
                player.constructorFinished.block();
                player.player.setVolume(volume);
            }
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_VOLUME, "Error setVolume", e, false);
        }
    }

    /**
     * 跳转到指定时间位置
     */
    public final void seekToImpl(long position) {
        try {
            VallaniaLog.log(CUSTOM, "seekTo, position = " + position);
            SimpleExoPlayer player = this.player;
            if (player == null) {
                return;
            }
            // Clamps into [0, duration - 2], applying the upper bound first. Duration 10000 with
            // position 12000 gives 9998, position -50 gives 0, and a duration of 1 gives -1 and
            // then 0.
            long duration = player.getDuration();
            if (position > duration - 2) {
                position = duration - 2;
            }
            if (position <= 0) {
                position = 0;
            }
            this.player.seekTo(player.getCurrentWindowIndex(), position);
        } catch (Throwable e) {
            catchHandle(Const.ERROR_PLAYER_EXTRA_CRASH_SEEK_TO, "Error seekTo", e, false);
        }
    }

    /**
     * get extractorsFactory
     */
    private ProgressiveMediaExtractor.Factory getFactory() {
        // Each getFactory call makes fresh extractor instances. The returned factory ignores its
        // uri argument and hands this same array to every adapter it creates.
        Extractor[] extractors = new Extractor[]{
                new Mp4Extractor(),
                new MatroskaExtractor(),
                new Mp3Extractor(),
                new FragmentedMp4Extractor(),
                new AdtsExtractor(),
                new TsExtractor()
        };
        return uri -> new BundledExtractorsAdapter(() -> extractors);
    }

    /**
     * On the main thread the task runs at once, and any Exception it throws is swallowed. From
     * other threads it is posted to mainHandler and runs later.
     */
    public final void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
            }
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Always posts, even on the main thread, so the runnable can later be cancelled with
     * mainHandler.removeCallbacks. A null runnable is ignored.
     */
    private void runOnUiThread(Runnable runnable, long delay) {
        if (runnable == null) {
            return;
        }
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Called from the main thread, the task goes to the single background executor. From any other
     * thread it runs inline on that thread, with every Throwable swallowed.
     */
    private void runOnBackgroundThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBackgroundExecutor.execute(runnable);
        } else {
            try {
                runnable.run();
            } catch (Throwable e) {
                //ignore
            }
        }
    }


}
