package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.player.VideoPlayerImpl;

import java.io.File;

/**
 * The file lookup callback of VideoPlayerImpl.prepare: hands the file, or null, to prepareImpl
 * on the UI thread (through cs). {@code a} is the player.
 */
public final class ds implements ls {
    public final VideoPlayerImpl a;

    public ds(VideoPlayerImpl player) {
        this.a = player;
    }

    @Override
    public void onFinished(File cacheFile, String errorMsg) {
        a.runOnUiThread(new cs(this, cacheFile));
    }
}
