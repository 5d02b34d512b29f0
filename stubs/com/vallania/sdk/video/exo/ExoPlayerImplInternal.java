package com.vallania.sdk.video.exo;

import android.net.Uri;

import com.vallania.sdk.video.guava.MediaSource;
import com.vallania.sdk.video.guava.ProgressiveMediaSource;
import com.vallania.sdk.video.guava.ShuffleOrder;

import java.util.List;

/**
 * Stand-in for ExoPlayer's ExoPlayerImplInternal. Its handler takes the messages ExoPlayerImpl
 * sends: obtainMessage(what, obj).sendToTarget() obtains and sends one. Message 17 (set media
 * sources, with a MediaSourceListUpdateMessage) hands the first source's media item uri and
 * start position to the player.
 */
public final class ExoPlayerImplInternal {
    public static final int MSG_SET_MEDIA_SOURCES = 17;

    /** Stand-in for ExoPlayer's HandlerWrapper. */
    public final class HandlerWrapper {
        public Message obtainMessage(int what, Object obj) {
            return new Message(what, obj);
        }
    }

    /** Stand-in for HandlerWrapper.Message. */
    public final class Message {
        private final int what;
        private final Object obj;

        Message(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        public void sendToTarget() {
            handleMessage(what, obj);
        }
    }

    /**
     * Stand-in for ExoPlayerImplInternal's MediaSourceListUpdateMessage: the new playlist's
     * holders (MediaSourceHolder), shuffle order, window index and start position in
     * microseconds.
     */
    public static final class MediaSourceListUpdateMessage {
        public final List<?> mediaSourceHolders;
        public final ShuffleOrder.DefaultShuffleOrder shuffleOrder;
        public final int windowIndex;
        public final long positionUs;

        public MediaSourceListUpdateMessage(List<?> holders, ShuffleOrder.DefaultShuffleOrder shuffleOrder, int windowIndex, long positionUs) {
            this.mediaSourceHolders = holders;
            this.shuffleOrder = shuffleOrder;
            this.windowIndex = windowIndex;
            this.positionUs = positionUs;
        }
    }

    public final HandlerWrapper handler = new HandlerWrapper();
    private final ExoPlayerImpl player;

    public ExoPlayerImplInternal(ExoPlayerImpl player) {
        this.player = player;
    }

    private void handleMessage(int what, Object obj) {
        if (what != MSG_SET_MEDIA_SOURCES || !(obj instanceof MediaSourceListUpdateMessage)) {
            return;
        }
        MediaSourceListUpdateMessage update = (MediaSourceListUpdateMessage) obj;
        if (update.mediaSourceHolders.isEmpty() || !(update.mediaSourceHolders.get(0) instanceof MediaSourceHolder)) {
            return;
        }
        MediaSource source = ((MediaSourceHolder) update.mediaSourceHolders.get(0)).mediaSource.source;
        if (source instanceof ProgressiveMediaSource) {
            MediaItem mediaItem = ((ProgressiveMediaSource) source).mediaItem;
            Uri uri = mediaItem != null && mediaItem.localConfiguration != null ? mediaItem.localConfiguration.uri : null;
            long startPositionUs = update.positionUs;
            player.setMediaUri(uri, startPositionUs == ExoPlayerImpl.TIME_UNSET ? ExoPlayerImpl.TIME_UNSET : startPositionUs / 1000);
        }
    }
}
