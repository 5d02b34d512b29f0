package com.vallania.sdk.base.common.metadata;

/** Reads the data partition's storage in the background and caches it on the DeviceMetaData. */
public final class MemoryInfoTask implements Runnable {
    public final DeviceMetaData deviceMetaData;

    public MemoryInfoTask(DeviceMetaData deviceMetaData) {
        this.deviceMetaData = deviceMetaData;
    }

    @Override
    public void run() {
        deviceMetaData.memoryInfo = DeviceMetaData.readStorageInfo();
    }
}
