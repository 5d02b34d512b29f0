package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DefaultLoadErrorHandlingPolicy, the load error policy a
 * ProgressiveMediaSource is built with; MediaPlayer handles load errors itself.
 */
public final class DefaultLoadErrorHandlingPolicy {
}
