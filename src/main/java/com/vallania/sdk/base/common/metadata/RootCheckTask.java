/*
 * Runs device checks in order: it stores whether the device looks rooted, schedules a
 * DiskSpaceTask, then starts loading the advertising id and the app set id. The callbacks it
 * passes hold this task, so they can reach the same DeviceProfile.
 */
package com.vallania.sdk.base.common.metadata;

import android.os.Build;

import com.vallania.sdk.base.common.executor.ExecutorManager;

import java.io.File;

public final class RootCheckTask implements Runnable {
    public final DeviceProfile deviceMetaData;

    public RootCheckTask(DeviceProfile deviceProfile) {
        deviceMetaData = deviceProfile;
    }

    @Override
    public final void run() {
        deviceMetaData.rooted = checkRooted();
        ExecutorManager.executeLight(new DiskSpaceTask(deviceMetaData), "ZMDeviceMetaData-updateDeviceMemoryInfo");
        AdvertisingIdUtils.loadAdvertisingId(deviceMetaData.context, new AdIdHolder(this));
        AdvertisingIdUtils.fetchAppSetId(deviceMetaData.context, new UserAgentListener(this));
    }

    private boolean checkRooted() {
        String tags = Build.TAGS;
        // The check stops at the first hit: test-keys in the build tags, then a Superuser.apk
        // file, then a file named su in any listed directory, e.g. /system/xbin/su.
        if(tags == null || !tags.contains("test-keys")) {
            if(new File("/system/app/Superuser.apk").exists()) {
                return true;
            } else {
                String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/"};
                String[] names = {"su"};

                for (String path : paths) {
                    for (String name : names) {
                        if (new File(path + name).exists()) {
                            return true;
                        }
                    }
                }

                return false;
            }
        } else {
            return true;
        }
    }
}
