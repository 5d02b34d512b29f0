/*
 * Builds a lookup once, at class load, from each PlayState ordinal to a fixed case number, so code
 * can branch on a stable integer. Every state not assigned below keeps 0.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.video.player.PlayState;

/**
 * PlayState 的 switch 映射表
 */
public abstract class PlayStateSwitchMap {
    public static final int[] $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState;

    static {
        // The array is sized from the enum's constant count at load time, so a state not listed
        // below maps to 0 instead of failing on lookup.
        int[] map = $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState = new int[PlayState.values().length];
        try {
            // Each assignment has its own catch, so a constant missing from the PlayState on the
            // classpath is skipped without losing the others.
            map[PlayState.STARTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState[PlayState.BUFFERING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState[PlayState.PAUSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState[PlayState.COMPLETED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vallania$sdk$base$common$video$player$PlayState[PlayState.RELEASE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
