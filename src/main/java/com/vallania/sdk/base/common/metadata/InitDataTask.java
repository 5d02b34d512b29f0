/*
 * Runnable wrapper whose constructor builds one RootAndPackageChecker over the given
 * DeviceMetaData, and whose run delegates to that checker.
 */
package com.vallania.sdk.base.common.metadata;

/** The name DeviceMetaData gives {@link RootAndPackageChecker}. */
public final class InitDataTask implements Runnable {
    public final RootAndPackageChecker checker;
    public final DeviceMetaData deviceMetaData;

    public InitDataTask(DeviceMetaData deviceMetaData) {
        this.deviceMetaData = deviceMetaData;
        this.checker = new RootAndPackageChecker(deviceMetaData);
    }

    @Override
    public void run() {
        // Each call reuses the checker created in the constructor.
        checker.run();
    }
}
