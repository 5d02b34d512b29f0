package com.vallania.sdk.base.common.video.view;

/**
 * Progress listener of the 2.0.2 template play component (TemplatePlayProgressListener), in ms.
 */
public interface VideoProgressListener {
    void onProgress(long current, long total);
}
