/*
 * Flags and an optional error produced by one download run. SubSceneCallback reads fromCache,
 * cancelled, error and failed, in that order, to choose the outcome.
 */
package com.vallania.sdk.base.common.download.model;

public final class DownloadResult {
    public boolean cancelled;
    public DownloadError error;
    public boolean failed;
    public boolean fromCache;
    public boolean success;
    public boolean paused;

    public final void markFromCache() {
        this.fromCache = true;
    }
}
