package com.vallania.sdk.base.common.metadata;

/**
 * Builds a fresh dynamic snapshot off the main thread, then clears the refreshing flag so the
 * main thread may queue the next refresh.
 */
public final class SnapshotRefreshTask implements Runnable {
    public final DeviceMetaData deviceMetaData;

    public SnapshotRefreshTask(DeviceMetaData deviceMetaData) {
        this.deviceMetaData = deviceMetaData;
    }

    @Override
    public void run() {
        try {
            deviceMetaData.getDynamicSnapshot();
        } finally {
            deviceMetaData.refreshing.set(false);
        }
    }
}
