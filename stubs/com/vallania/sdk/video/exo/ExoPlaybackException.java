package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's ExoPlaybackException: {@code type} is the type, 0 source (the cause
 * is an IOException), 1 renderer (an Exception), 2 unexpected (a RuntimeException), 3 remote.
 */
public class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;

    public ExoPlaybackException(int type, int errorCode, Throwable cause) {
        super(type == TYPE_SOURCE ? "Source error" : type == TYPE_RENDERER ? "Renderer error"
                : type == TYPE_UNEXPECTED ? "Unexpected runtime error" : "Remote error", cause, errorCode);
        this.type = type;
    }
}
