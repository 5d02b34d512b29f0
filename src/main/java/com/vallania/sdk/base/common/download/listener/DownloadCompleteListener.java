package com.vallania.sdk.base.common.download.listener;

/** The {@link DownloadListener} under the name the ad flow config download uses. */
public interface DownloadCompleteListener extends DownloadListener {}
