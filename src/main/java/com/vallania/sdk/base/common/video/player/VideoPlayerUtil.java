package com.vallania.sdk.base.common.video.player;

/**
 * VideoUtils under the name AdAssetUtil calls it by.
 */
public abstract class VideoPlayerUtil extends VideoUtils {
}
