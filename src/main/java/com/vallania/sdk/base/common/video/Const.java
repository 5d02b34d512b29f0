/*
 * Integer codes for video failures: 10 to 12 are error types, and 1001 to 1011 are extra codes,
 * each named after the player or player-view step it refers to.
 */
package com.vallania.sdk.base.common.video;

public class Const {

    // Constants for error types
    public static final int ERROR_TYPE_FIRST_FRAME = 10;
    public static final int ERROR_TYPE_PLAYER_CRASH = 11; // Error type for crash
    public static final int ERROR_TYPE_PLAYER_VIEW_CRASH = 12; // Error type for crash

    /**
     * Player extra codes run from 1001 to 1007 and view extra codes from 1010 to 1011, so every
     * value in this class is distinct.
     */
    public static final int ERROR_PLAYER_EXTRA_CRASH_PREPARE = 1001;
    public static final int ERROR_PLAYER_EXTRA_CRASH_START = 1002;
    public static final int ERROR_PLAYER_EXTRA_CRASH_PAUSE = 1003;
    public static final int ERROR_PLAYER_EXTRA_CRASH_PROGRESS = 1004;
    public static final int ERROR_PLAYER_EXTRA_CRASH_RELEASE = 1005;
    public static final int ERROR_PLAYER_EXTRA_CRASH_SEEK_TO = 1006;
    public static final int ERROR_PLAYER_EXTRA_CRASH_VOLUME = 1007;
    public static final int ERROR_PLAYER_VIEW_EXTRA_CRASH_INIT = 1010;
    public static final int ERROR_PLAYER_VIEW_EXTRA_CRASH_PREPARE = 1011;


}
