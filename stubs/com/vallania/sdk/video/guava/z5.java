package com.vallania.sdk.video.guava;

import java.util.List;

/**
 * Stand-in for ExoPlayer's CueGroup (z5): the cues shown; the stand-in shows no subtitles.
 */
public final class z5 {
    public final List<?> a;

    public z5(List<?> cues) {
        this.a = cues;
    }
}
