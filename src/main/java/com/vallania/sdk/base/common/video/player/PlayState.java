package com.vallania.sdk.base.common.video.player;

/**
 * Player lifecycle states, as PlayStateMachine moves through them: IDLE, PREPARE, then BUFFERING,
 * STARTED and PAUSED while playing, ending in COMPLETED, FAILED or RELEASE.
 */
public enum PlayState {
    IDLE,
    PREPARE,
    BUFFERING,
    STARTED,
    PAUSED,
    COMPLETED,
    FAILED,
    RELEASE
}
