package com.vallania.sdk.base.common.video.view;

import android.content.Context;

/**
 * The video view under the name the 2.0.2 template play component and its listeners use.
 */
public abstract class VideoPlayerView extends BaseVideoView {
    public VideoPlayerView(Context context) {
        super(context);
    }
}
