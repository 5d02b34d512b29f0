/*
 * Records the total and free bytes of the device data directory into a DeviceProfile when run;
 * RootCheckTask schedules it.
 */
package com.vallania.sdk.base.common.metadata;

import android.os.Environment;
import android.util.Pair;

import java.io.File;

public final class DiskSpaceTask implements Runnable {
    public final DeviceProfile deviceMetaData;

    public DiskSpaceTask(DeviceProfile deviceProfile) {
        this.deviceMetaData = deviceProfile;
    }

    @Override
    public final void run() {
        File path = Environment.getDataDirectory();
        // The pair holds the total first, then the free space.
        this.deviceMetaData.diskSpaceInfo = new Pair(path.getTotalSpace(), path.getFreeSpace());
    }
}
