package com.vallania.sdk.video.exo;

import android.net.Uri;

import com.vallania.sdk.video.guava.f3;
import com.vallania.sdk.video.guava.tk;

/**
 * Stand-in for ExoPlayer's ExoPlayerImplInternal (i0). Its handler {@code i} takes the messages
 * ExoPlayerImpl sends: a(what, obj).b() obtains and sends one. Message 17 (set media sources,
 * with a d0) hands the first source's media item uri and start position to the player.
 */
public final class i0 {
    public static final int MSG_SET_MEDIA_SOURCES = 17;

    /** Stand-in for ExoPlayer's HandlerWrapper. */
    public final class HandlerWrapper {
        /** obtainMessage(what, obj) */
        public Message a(int what, Object obj) {
            return new Message(what, obj);
        }
    }

    /** Stand-in for HandlerWrapper.Message: b() sendToTarget. */
    public final class Message {
        private final int what;
        private final Object obj;

        Message(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        public void b() {
            handleMessage(what, obj);
        }
    }

    public final HandlerWrapper i = new HandlerWrapper();
    private final PlayerImpl player;

    public i0(PlayerImpl player) {
        this.player = player;
    }

    private void handleMessage(int what, Object obj) {
        if (what != MSG_SET_MEDIA_SOURCES || !(obj instanceof d0)) {
            return;
        }
        d0 update = (d0) obj;
        if (update.a.isEmpty() || !(update.a.get(0) instanceof p1)) {
            return;
        }
        f3 source = ((p1) update.a.get(0)).a.source;
        if (source instanceof tk) {
            g1 mediaItem = ((tk) source).mediaItem;
            Uri uri = mediaItem != null && mediaItem.b != null ? mediaItem.b.a : null;
            long startPositionUs = update.d;
            player.setMediaUri(uri, startPositionUs == PlayerImpl.TIME_UNSET ? PlayerImpl.TIME_UNSET : startPositionUs / 1000);
        }
    }
}
