package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's DeviceInfo; the stand-in reports none.
 */
public final class DeviceInfo {
}
