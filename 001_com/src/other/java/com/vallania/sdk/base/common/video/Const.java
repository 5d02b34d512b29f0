/*
 * Integer codes for video failures: each ERROR_TYPE_* value names a failure category and each
 * ERROR_*_EXTRA_* value gives the detail. They are reported as a pair, as AdVideoView does for
 * view init failures with type 12 and extra 11010.
 */
package com.vallania.sdk.base.common.video;

public class Const {
    public static final int ERROR_TYPE_FIRST_FRAME = 10;
    public static final int ERROR_TYPE_PLAYER_CRASH = 11;
    public static final int ERROR_TYPE_PLAYER_VIEW_CRASH = 12;

    // player crash error code
    public static final int ERROR_PLAYER_EXTRA_CRASH_PREPARE = 11001;
    public static final int ERROR_PLAYER_EXTRA_CRASH_START = 11002;
    public static final int ERROR_PLAYER_EXTRA_CRASH_PAUSE = 11003;
    public static final int ERROR_PLAYER_EXTRA_CRASH_PROGRESS = 11004;
    public static final int ERROR_PLAYER_EXTRA_CRASH_RELEASE = 11005;
    public static final int ERROR_PLAYER_EXTRA_CRASH_SEEK_TO = 11006;
    public static final int ERROR_PLAYER_EXTRA_CRASH_VOLUME = 11007;
    /**
     * Listed among the player crash extras, although it names a stuck timeout rather than a crash.
     */
    public static final int ERROR_PLAYER_EXTRA_STUCK_TIMEOUT = 11008;

    /**
     * player view crash error code
     */
    public static final int ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT = 11010;
    public static final int ERROR_PLAYER_VIEW_EXTRA_CRASH_PREPARE = 11011;
}
