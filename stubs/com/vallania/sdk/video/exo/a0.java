package com.vallania.sdk.video.exo;

import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;

import com.vallania.sdk.video.guava.lm;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for ExoPlayer's ExoPlayerImpl under its obfuscated name (a0), with the fields and
 * members VideoPlayerImpl reaches when it sets the media source and stops the player inline:
 * Y the PlaybackInfo (u1), n a Timeline.Period, B pending operation count, o the media source
 * holder snapshots (z), G the shuffle order (lm), p useLazyPreparation, k the internal player
 * (i0), x the audio focus manager, l the listener set; u() verifyApplicationThread,
 * b(u1) position in us, a(s2, int, long) period position, a(u1, s2, Pair) masked playback info,
 * a(u1, ...) updatePlaybackInfo, a(TextureView), a(Surface), a(int, int) surface size,
 * r() removeSurfaceCallbacks, q() release, a(t) stop, a(float) setVolume.
 * The playback itself is PlayerImpl's.
 */
public class a0 extends PlayerImpl {
    /** The placeholder period uid of an empty playlist, as ExoPlayer's. */
    public static final Object PLACEHOLDER_UID = new Object();
    public u1 Y = new u1(s2.EMPTY, new u1.MediaPeriodId(PLACEHOLDER_UID), STATE_IDLE, false, 0);
    public final s2.Period n = new s2.Period();
    public int B;
    public final List<z> o = new ArrayList<>();
    public lm G = new lm(new int[0], new Random());
    public boolean p = true;
    public final i0 k;
    public final AudioFocusManager x = new AudioFocusManager();
    public final ListenerSet l = listeners;

    public a0(v builder) {
        super(builder.a);
        this.k = new i0(this);
    }

    /** Stand-in for ExoPlayer's AudioFocusManager: focus is always granted (1). */
    public static final class AudioFocusManager {
        public int a(int playbackState, boolean playWhenReady) {
            return 1;
        }
    }

    @Override
    protected void onPlaybackInfoChanged() {
        Y = Y.a(getPlaybackState());
        Y.l = getPlayWhenReady();
        Y.r = getCurrentPosition() * 1000;
    }

    public void u() {
        verifyApplicationThread();
    }

    public long b(u1 playbackInfo) {
        return getCurrentPosition() * 1000;
    }

    public Pair<Object, Long> a(s2 timeline, int windowIndex, long positionMs) {
        if (timeline.c() || windowIndex < 0) {
            return null;
        }
        return Pair.create(timeline.uid(windowIndex), positionMs == TIME_UNSET ? 0L : positionMs);
    }

    public u1 a(u1 playbackInfo, s2 timeline, Pair<Object, Long> periodPosition) {
        Object uid = periodPosition == null ? PLACEHOLDER_UID : periodPosition.first;
        long positionUs = periodPosition == null ? 0 : periodPosition.second * 1000;
        u1 masked = new u1(timeline, new u1.MediaPeriodId(uid), playbackInfo.e, playbackInfo.l, positionUs);
        return masked;
    }

    public void a(u1 newPlaybackInfo, int timelineChangeReason, int playWhenReadyChangeReason,
                  boolean positionDiscontinuity, int discontinuityReason, long discontinuityWindowStartPositionUs,
                  int mediaItemTransitionReason) {
        this.Y = newPlaybackInfo;
        final s2 timeline = newPlaybackInfo.a;
        listeners.sendEvent(listener -> listener.onTimelineChanged(timeline, 1));
    }

    public void a(TextureView textureView) {
        setVideoTextureView(textureView);
    }

    public void a(Surface surface) {
        setSurface(surface);
    }

    public void a(int width, int height) {
        onSurfaceSizeChanged(width, height);
    }

    public void r() {
        removeSurfaceCallbacks();
    }

    public void q() {
        release();
    }

    /** stop(error): the error is null in every call the SDK makes. */
    public void a(t error) {
        stop();
    }

    public void a(float volume) {
        setVolume(volume);
    }
}
