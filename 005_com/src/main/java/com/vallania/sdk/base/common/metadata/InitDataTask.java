package com.vallania.sdk.base.common.metadata;

/** The name DeviceMetaData gives {@link RootAndPackageChecker}. */
public final class InitDataTask implements Runnable {
    public final RootAndPackageChecker checker;

    public InitDataTask(DeviceMetaData deviceMetaData) {
        this.checker = new RootAndPackageChecker(deviceMetaData);
    }

    @Override
    public void run() {
        checker.run();
    }
}
