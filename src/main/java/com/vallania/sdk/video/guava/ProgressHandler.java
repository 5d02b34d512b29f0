package com.vallania.sdk.video.guava;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * VideoPlayerImpl's progress ticker: message 1 schedules the next tick in 100 ms, then reports
 * the progress, so updatePlayingProgress can stop the ticks once the end is reached.
 */
public final class ProgressHandler extends Handler {
    public final VideoPlayerImpl player;

    public ProgressHandler(VideoPlayerImpl player, Looper looper) {
        super(looper);
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            sendEmptyMessageDelayed(1, 100L);
            player.updatePlayingProgress();
        }
    }
}
