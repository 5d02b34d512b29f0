/*
 * A static lookup table, built once when the class loads, that lets play-state handling branch on
 * a PlayState through its ordinal.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.video.player.PlayState;

public abstract class PlayStateOrdinals {
    // Maps PlayState ordinals to switch case indexes.
    public static final int[] SWITCH_MAP;

    static {
        // States not listed keep the default 0. Each assignment has its own catch, so a PlayState
        // missing one of these constants leaves only that entry unset. For example, STARTED maps
        // to 1 and RELEASE to 5.
        int[] cases = SWITCH_MAP = new int[PlayState.values().length];
        try {
            cases[PlayState.STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[PlayState.BUFFERING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[PlayState.PAUSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[PlayState.COMPLETED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            SWITCH_MAP[PlayState.RELEASE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
