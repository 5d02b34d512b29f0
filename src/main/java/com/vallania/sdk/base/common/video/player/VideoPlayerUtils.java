package com.vallania.sdk.base.common.video.player;

/**
 * VideoUtils under the name AssetDownloadComponent calls it by.
 */
public abstract class VideoPlayerUtils extends VideoUtils {
}
