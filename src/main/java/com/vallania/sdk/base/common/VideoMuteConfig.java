package com.vallania.sdk.base.common;

/**
 * The mute choice the host gave at init (InitConfiguration.setMuted). null means the host did not
 * say, so the settings default applies (BaseAdController.getMutedValue).
 */
public final class VideoMuteConfig {
    public static volatile Boolean globalMuted;

    private VideoMuteConfig() {
    }
}
