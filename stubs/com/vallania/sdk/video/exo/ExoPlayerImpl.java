/*
 * Drives one MediaPlayer through ExoPlayer's states: prepare opens it, and its prepared,
 * completion and error callbacks move the state on. Each change queues listener events, and the
 * method then calls flushEvents. Callbacks whose MediaPlayer is not the current one are ignored,
 * so a player that has already been released changes nothing.
 */
package com.vallania.sdk.video.exo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vallania.sdk.video.guava.ShuffleOrder;
import com.vallania.sdk.video.guava.VideoSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for ExoPlayer's ExoPlayerImpl. The SDK bundles ExoPlayer 2.19.1 in
 * com.vallania.sdk.video.exo; that engine is not served, so this plain player takes its place.
 * It plays the one media item it is given (a local file) through android.media.MediaPlayer and
 * reports to the registered Player.Listener set the way ExoPlayer does: playback states
 * 1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED, isPlaying changes, the first rendered frame, the video
 * size and playback errors (ExoPlaybackException). It also has the fields and members
 * VideoPlayerImpl reaches when it sets the media source and stops the player inline: the
 * PlaybackInfo, the media source holder snapshots, the shuffle order, the internal player and
 * the audio focus manager.
 */
public class ExoPlayerImpl {
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** The placeholder period uid of an empty playlist, as ExoPlayer's. */
    public static final Object PLACEHOLDER_UID = new Object();

    protected final Context context;
    public final ListenerSet listeners = new ListenerSet();
    public PlaybackInfo playbackInfo = new PlaybackInfo(Timeline.EMPTY, new PlaybackInfo.MediaPeriodId(PLACEHOLDER_UID), STATE_IDLE, false, 0);
    public final Timeline.Period period = new Timeline.Period();
    public int pendingOperationAcks;
    public final List<MediaSourceHolderSnapshot> mediaSourceHolderSnapshots = new ArrayList<>();
    public ShuffleOrder.DefaultShuffleOrder shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(new int[0], new Random());
    public boolean useLazyPreparation = true;
    public final ExoPlayerImplInternal internalPlayer;
    public final AudioFocusManager audioFocusManager = new AudioFocusManager();

    private MediaPlayer mediaPlayer;
    private Uri mediaUri;
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private boolean playing;
    private boolean firstFrameRendered;
    private int playbackState = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private float volume = 1f;
    private Surface surface;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    public ExoPlayerImpl(ExoPlayer.Builder builder) {
        this.context = builder.context;
        this.internalPlayer = new ExoPlayerImplInternal(this);
    }

    /** Stand-in for ExoPlayerImpl's MediaSourceHolderSnapshot: a holder's uid and timeline. */
    public static final class MediaSourceHolderSnapshot {
        public final Object uid;
        public final Timeline timeline;

        public MediaSourceHolderSnapshot(Object uid, Timeline timeline) {
            this.uid = uid;
            this.timeline = timeline;
        }
    }

    /** ExoPlayer checks the calling thread here; the stand-in takes calls from any thread. */
    public void verifyApplicationThread() {
    }

    /** The playlist update (message 17 of the internal player) hands over the media item's uri. */
    public void setMediaUri(Uri uri, long startPositionMs) {
        this.mediaUri = uri;
        this.positionMs = startPositionMs == TIME_UNSET ? 0 : startPositionMs;
    }

    // ---- playback -------------------------------------------------------------------------

    /** Player.prepare(): from IDLE only, opens the media and moves to BUFFERING, then READY. */
    public void prepare() {
        if (released || playbackState != STATE_IDLE || mediaUri == null) {
            return;
        }
        setPlaybackState(STATE_BUFFERING);
        listeners.flushEvents();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setOnPreparedListener(this::onPrepared);
            player.setOnCompletionListener(this::onCompletion);
            player.setOnErrorListener(this::onMediaPlayerError);
            player.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSize(mp, width, height));
            player.setOnInfoListener((mp, what, extra) -> {
                if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    renderedFirstFrame();
                    listeners.flushEvents();
                }
                return false;
            });
            if ("file".equals(mediaUri.getScheme()) || mediaUri.getScheme() == null) {
                String path = mediaUri.getPath();
                if (path == null || !new File(path).exists()) {
                    throw new FileNotFoundException(path + " (No such file or directory)");
                }
                player.setDataSource(path);
            } else {
                player.setDataSource(context, mediaUri);
            }
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (FileNotFoundException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, ExoPlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, e));
        } catch (IOException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, ExoPlaybackException.ERROR_CODE_IO_UNSPECIFIED, e));
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, ExoPlaybackException.ERROR_CODE_UNSPECIFIED, e));
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        int duration = mp.getDuration();
        durationMs = duration >= 0 ? duration : TIME_UNSET;
        if (positionMs > 0) {
            mp.seekTo((int) positionMs);
        }
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        if (width > 0 && height > 0) {
            final VideoSize size = new VideoSize(width, height);
            listeners.queueEvent(l -> l.onVideoSizeChanged(size));
        }
        setPlaybackState(STATE_READY);
        updatePlaying();
        listeners.flushEvents();
    }

    private void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (durationMs != TIME_UNSET) {
            positionMs = durationMs;
        }
        setPlaybackState(STATE_ENDED);
        updatePlaying();
        listeners.flushEvents();
    }

    private boolean onMediaPlayerError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, ExoPlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    new IOException("MediaPlayer error what=" + what + " extra=" + extra)));
        }
        return true;
    }

    private void onVideoSize(MediaPlayer mp, int width, int height) {
        if (mp != mediaPlayer || width <= 0 || height <= 0) {
            return;
        }
        final VideoSize size = new VideoSize(width, height);
        listeners.sendEvent(l -> l.onVideoSizeChanged(size));
    }

    /** Reports the error, drops the media and goes back to IDLE, keeping the position. */
    private void fail(final ExoPlaybackException error) {
        positionMs = getCurrentPosition();
        releaseMediaPlayer();
        listeners.queueEvent(l -> l.onPlayerErrorChanged(error));
        listeners.queueEvent(l -> l.onPlayerError(error));
        setPlaybackState(STATE_IDLE);
        updatePlaying();
        listeners.flushEvents();
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        listeners.queueEvent(l -> l.onPlayWhenReadyChanged(playWhenReady, 1));
        updatePlaying();
        listeners.flushEvents();
    }

    /** Starts or pauses the MediaPlayer so that it plays exactly when READY and playWhenReady. */
    private void updatePlaying() {
        boolean shouldPlay = prepared && playWhenReady && playbackState == STATE_READY;
        if (shouldPlay == playing) {
            return;
        }
        try {
            if (shouldPlay) {
                mediaPlayer.start();
            } else if (mediaPlayer != null && prepared && playbackState == STATE_READY) {
                positionMs = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            }
        } catch (RuntimeException e) {
            // The state change is still reported; MediaPlayer refuses calls in a wrong state.
        }
        playing = shouldPlay;
        listeners.queueEvent(l -> l.onIsPlayingChanged(shouldPlay));
        if (shouldPlay) {
            // The host may not report MEDIA_INFO_VIDEO_RENDERING_START: frames show once playing.
            renderedFirstFrame();
        }
    }

    private void renderedFirstFrame() {
        if (firstFrameRendered) {
            return;
        }
        firstFrameRendered = true;
        listeners.queueEvent(Player.Listener::onRenderedFirstFrame);
    }

    private void setPlaybackState(final int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        onPlaybackInfoChanged();
        listeners.queueEvent(l -> l.onPlayerStateChanged(playWhenReady, state));
        listeners.queueEvent(l -> l.onPlaybackStateChanged(state));
    }

    /** Mirrors the state in the PlaybackInfo. */
    protected void onPlaybackInfoChanged() {
        playbackInfo = playbackInfo.copyWithPlaybackState(getPlaybackState());
        playbackInfo.playWhenReady = getPlayWhenReady();
        playbackInfo.positionUs = getCurrentPosition() * 1000;
    }

    /**
     * The window index is ignored and the single media item is sought, whereas ExoPlayer seeks
     * within the given window.
     */
    public void seekTo(int windowIndex, long positionMs) {
        if (positionMs < 0) {
            positionMs = 0;
        }
        this.positionMs = positionMs;
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.seekTo((int) positionMs);
            } catch (RuntimeException ignored) {
            }
            if (playbackState == STATE_ENDED && (durationMs == TIME_UNSET || positionMs < durationMs)) {
                setPlaybackState(STATE_READY);
                updatePlaying();
            }
        }
        listeners.flushEvents();
    }

    /** Player.stop(): back to IDLE, keeping the media item and the position for a new prepare. */
    public void stop() {
        positionMs = getCurrentPosition();
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
        updatePlaying();
        listeners.flushEvents();
    }

    /** Player.release(): frees the MediaPlayer; no further events. */
    public void release() {
        released = true;
        releaseMediaPlayer();
        listeners.clear();
        surface = null;
    }

    private void releaseMediaPlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        firstFrameRendered = false;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void setVolume(final float volume) {
        float clamped = Math.max(0f, Math.min(1f, volume));
        if (this.volume == clamped) {
            return;
        }
        this.volume = clamped;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(clamped, clamped);
            } catch (RuntimeException ignored) {
            }
        }
        listeners.sendEvent(l -> l.onVolumeChanged(clamped));
    }

    // ---- state ----------------------------------------------------------------------------

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Always 0 (NONE): the stand-in does not suppress playback. */
    public int getPlaybackSuppressionReason() {
        return 0;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (RuntimeException ignored) {
            }
        }
        return positionMs;
    }

    // ---- video output ---------------------------------------------------------------------

    public void setVideoOutputInternal(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setSurface(surface);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void setVideoSurfaceView(SurfaceView view) {
        this.surfaceView = view;
        this.textureView = null;
        // The surface is read only once here and no SurfaceHolder callback is added, so a surface
        // created after this call is never used; ExoPlayer instead follows the holder's surface as
        // it is created and destroyed.
        SurfaceHolder holder = view == null ? null : view.getHolder();
        Surface viewSurface = holder == null ? null : holder.getSurface();
        setVideoOutputInternal(viewSurface != null && viewSurface.isValid() ? viewSurface : null);
    }

    public void setVideoTextureView(TextureView view) {
        this.textureView = view;
        this.surfaceView = null;
        // Likewise no SurfaceTextureListener is set, so a texture that becomes available later is
        // not picked up, whereas ExoPlayer listens for it.
        SurfaceTexture texture = view != null && view.isAvailable() ? view.getSurfaceTexture() : null;
        setVideoOutputInternal(texture != null ? new Surface(texture) : null);
    }

    /** Forgets the views whose surfaces the player followed. */
    public void removeSurfaceCallbacks() {
        surfaceView = null;
        textureView = null;
    }

    public void maybeNotifySurfaceSizeChanged(final int width, final int height) {
        if (width == surfaceWidth && height == surfaceHeight) {
            return;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        listeners.sendEvent(l -> l.onSurfaceSizeChanged(width, height));
    }

    public long getCurrentPositionUsInternal(PlaybackInfo playbackInfo) {
        // The playbackInfo argument is ignored and the live MediaPlayer position is returned,
        // while ExoPlayer derives the position from the PlaybackInfo it is given.
        return getCurrentPosition() * 1000;
    }

    public Pair<Object, Long> maskWindowPositionMsOrGetPeriodPositionUs(Timeline timeline, int windowIndex, long positionMs) {
        if (timeline.isEmpty() || windowIndex < 0) {
            return null;
        }
        // The second value stays in milliseconds, although ExoPlayer returns a period position in
        // microseconds here; maskTimelineAndPosition multiplies it by 1000, so 1500 ms becomes
        // positionUs 1500000.
        return Pair.create(timeline.getUidOfPeriod(windowIndex), positionMs == TIME_UNSET ? 0L : positionMs);
    }

    public PlaybackInfo maskTimelineAndPosition(PlaybackInfo playbackInfo, Timeline timeline, Pair<Object, Long> periodPosition) {
        Object uid = periodPosition == null ? PLACEHOLDER_UID : periodPosition.first;
        long positionUs = periodPosition == null ? 0 : periodPosition.second * 1000;
        PlaybackInfo masked = new PlaybackInfo(timeline, new PlaybackInfo.MediaPeriodId(uid), playbackInfo.playbackState, playbackInfo.playWhenReady, positionUs);
        return masked;
    }

    public void updatePlaybackInfo(PlaybackInfo newPlaybackInfo, int timelineChangeReason, int playWhenReadyChangeReason,
                                   boolean positionDiscontinuity, int discontinuityReason, long discontinuityWindowStartPositionUs,
                                   int mediaItemTransitionReason) {
        this.playbackInfo = newPlaybackInfo;
        final Timeline timeline = newPlaybackInfo.timeline;
        // A timeline change with reason 1 is sent on every call and the other arguments are
        // ignored, while ExoPlayer compares the old and new PlaybackInfo and also reports
        // discontinuities and media item transitions.
        listeners.sendEvent(listener -> listener.onTimelineChanged(timeline, 1));
    }

    /** The error is null in every call the SDK makes. */
    public void stopInternal(ExoPlaybackException error) {
        stop();
    }
}
