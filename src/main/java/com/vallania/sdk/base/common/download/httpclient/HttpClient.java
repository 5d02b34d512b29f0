package com.vallania.sdk.base.common.download.httpclient;

/** The {@link Downloader} under the name the redirect helper uses. */
public interface HttpClient extends Downloader {}
