package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The video view as the stuck watcher and the 2.0.4 presenter listeners name it: the supertype of
 * BaseVideoView, giving the played duration.
 */
public abstract class VideoView extends FrameLayout {
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract long getDuration();
}
