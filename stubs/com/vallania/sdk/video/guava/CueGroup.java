package com.vallania.sdk.video.guava;

import java.util.List;

/**
 * Stand-in for ExoPlayer's CueGroup: the cues shown; the stand-in shows no subtitles.
 */
public final class CueGroup {
    public final List<?> cues;

    public CueGroup(List<?> cues) {
        this.cues = cues;
    }
}
