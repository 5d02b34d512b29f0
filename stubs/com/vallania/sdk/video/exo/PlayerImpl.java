package com.vallania.sdk.video.exo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.vallania.sdk.video.guava.ps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer's ExoPlayerImpl. The SDK bundles ExoPlayer 2.19.1 under obfuscated names
 * in com.vallania.sdk.video.exo; that engine is not served, so this plain player takes its place.
 * It plays the one media item it is given (a local file) through android.media.MediaPlayer and
 * reports to the registered Player.Listener (z1) set the way ExoPlayer does: playback states
 * 1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED, isPlaying changes, the first rendered frame, the video
 * size and playback errors (t). 009_video's surface callbacks call it by this name; the
 * obfuscated members that VideoPlayerImpl calls are in its subclass a0.
 */
public class PlayerImpl {
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    protected final Context context;
    public final ListenerSet listeners = new ListenerSet();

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

    public PlayerImpl(Context context) {
        this.context = context;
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
            fail(new t(t.TYPE_SOURCE, t.ERROR_CODE_IO_FILE_NOT_FOUND, e));
        } catch (IOException e) {
            fail(new t(t.TYPE_SOURCE, t.ERROR_CODE_IO_UNSPECIFIED, e));
        } catch (RuntimeException e) {
            fail(new t(t.TYPE_UNEXPECTED, t.ERROR_CODE_UNSPECIFIED, e));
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
            final ps size = new ps(width, height);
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
            fail(new t(t.TYPE_SOURCE, t.ERROR_CODE_IO_UNSPECIFIED,
                    new IOException("MediaPlayer error what=" + what + " extra=" + extra)));
        }
        return true;
    }

    private void onVideoSize(MediaPlayer mp, int width, int height) {
        if (mp != mediaPlayer || width <= 0 || height <= 0) {
            return;
        }
        final ps size = new ps(width, height);
        listeners.sendEvent(l -> l.onVideoSizeChanged(size));
    }

    /** Reports the error, drops the media and goes back to IDLE, keeping the position. */
    private void fail(final t error) {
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
        listeners.queueEvent(z1::onRenderedFirstFrame);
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

    /** Hook for a0, which mirrors the state in its PlaybackInfo. */
    protected void onPlaybackInfoChanged() {
    }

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

    public void setSurface(Surface surface) {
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
        SurfaceHolder holder = view == null ? null : view.getHolder();
        Surface viewSurface = holder == null ? null : holder.getSurface();
        setSurface(viewSurface != null && viewSurface.isValid() ? viewSurface : null);
    }

    public void setVideoTextureView(TextureView view) {
        this.textureView = view;
        this.surfaceView = null;
        SurfaceTexture texture = view != null && view.isAvailable() ? view.getSurfaceTexture() : null;
        setSurface(texture != null ? new Surface(texture) : null);
    }

    /** Forgets the views whose surfaces the player followed. */
    public void removeSurfaceCallbacks() {
        surfaceView = null;
        textureView = null;
    }

    public void onSurfaceSizeChanged(final int width, final int height) {
        if (width == surfaceWidth && height == surfaceHeight) {
            return;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        listeners.sendEvent(l -> l.onSurfaceSizeChanged(width, height));
    }
}
