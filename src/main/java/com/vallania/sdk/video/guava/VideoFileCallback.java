package com.vallania.sdk.video.guava;

import com.vallania.sdk.base.common.download.FileDownloadManager;

/**
 * VideoPlayerImpl's media file lookup callback: told the cached file of the video url (null when
 * there is none) through FileDownloadManager's onFinished. Its one implementation is PrepareFileCallback.
 */
public interface VideoFileCallback extends FileDownloadManager.FileDownloadListener {
}
