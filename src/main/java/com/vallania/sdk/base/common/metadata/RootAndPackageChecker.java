/*
 * Runnable that looks for signs of root on the device and writes the result to the shared
 * DeviceMetaData. It then schedules a memory-info task on the light pool, refreshes the dynamic
 * snapshot and asks SystemUtils about VPN, discarding both answers. Finally it queries the package
 * manager for the Google Play services and WebView packages. Its file and package lookups block
 * whichever thread runs it.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.util.SystemUtils;

import java.io.File;

/**
 * Root 和包信息检测工作线程
 */
public final class RootAndPackageChecker implements Runnable {
    public final DeviceMetaData deviceInfo;

    public RootAndPackageChecker(DeviceMetaData deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void run() {
        // Root 检测
        boolean rooted = false;
        String tags = Build.TAGS;
        // The checks stop at the first hit: "test-keys" in the build tags, then Superuser.apk,
        // then an su binary in the eight listed directories. For example, release-keys tags with
        // /system/xbin/su present give true at the third directory.
        if (tags != null && tags.contains("test-keys")) {
            rooted = true;
        } else if (new File("/system/app/Superuser.apk").exists()) {
            rooted = true;
        } else {
            String binName = "su";
            String[] dirs = {"/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/",
                    "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/",
                    "/data/local/"};
            for (String dir : dirs) {
                if (new File(dir + binName).exists()) {
                    rooted = true;
                    break;
                }
            }
        }
        // The root result is stored in the proxyEnabled field of the DeviceMetaData.
        deviceInfo.proxyEnabled = rooted;

        // 更新内存信息（异步）
        ThreadPoolManager.executeLight(new MemoryInfoTask(deviceInfo), "ZMDeviceMetaData-updateDeviceMemoryInfo");

        // 刷新动态快照
        deviceInfo.getDynamicSnapshot();

        // VPN 检测
        SystemUtils.isVpnActive(deviceInfo.appContext);

        // GMS 版本
        String gmsVersion = null;
        try {
            // A missing package throws NameNotFoundException, which leaves the version null.
            PackageInfo gmsPackage = deviceInfo.appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gmsVersion = gmsPackage.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 忽略
        }

        // WebView 版本
        String webViewVersion = null;
        try {
            PackageInfo webPackage = deviceInfo.appContext.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            webViewVersion = webPackage.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 忽略
        }
    }
}
